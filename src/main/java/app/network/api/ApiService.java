/*
 * Retrofit service with one suspending GET to a caller-given URL, sending t and block query
 * parameters and expecting an empty body.
 */
package app.network.api;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {
  @GET
  Object request(@Url String url, @Query("t") long time, @Query("block") String block, Continuation<? super Response<Unit>> continuation);
}
