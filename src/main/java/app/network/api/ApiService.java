package app.network.api;

import g.s;

import n.q;
import n.x.d_2;
import n.x.p;
import n.x.t;

/**
 * The same block string is passed twice, under two different annotations.
 */
public interface ApiService {
  @d_2
  Object request(@t String block, @p("t") long l, @p("block") String str, g.y.d_2<? super q<s>> continuation);
}
