/*
 * Supplies two lazily created Gson instances: a plain one and a configured one, which getGson
 * returns. The configured instance adds BooleanDeserializer for primitive boolean fields and
 * ServersDeserializer for AllServers2. ServersDeserializer parses with the plain instance, which
 * has no AllServers2 adapter, so it does not call itself again, then marks VIP entries and
 * flattens each city into one entry per server. Kotlin's lazy uses its synchronized default here,
 * so each instance is built once even with concurrent first callers.
 */
package app.install;

import com.miderex.sdk.connection.model.AllServers2;
import com.miderex.sdk.connection.model.CityWithOneServerVo;
import com.miderex.sdk.connection.model.ServersList;

import app.util.DebugLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public final class GsonProvider {
    public static final GsonProvider.GsonProviderCompanion companion = new GsonProvider.GsonProviderCompanion();
    /**
     * Both instances are created on first use. The configured factory pulls plainGsonLazy, so the
     * plain instance is always built first.
     */
    private static final Lazy plainGsonLazy = LazyKt.lazy(GsonProvider.PlainGsonFactory.INSTANCE);
    private static final Lazy configuredGsonLazy = LazyKt.lazy(GsonProvider.ConfiguredGsonFactory.INSTANCE);

    public static final class GsonProviderCompanion {
        /**
         * The default for callers such as AppPreferences, so their reads use both registered
         * adapters.
         */
        public final Gson getGson() {
            return getConfiguredGson();
        }

        public final Gson getPlainGson() {
            return (Gson) GsonProvider.plainGsonLazy.getValue();
        }

        public final Gson getConfiguredGson() {
            return (Gson) GsonProvider.configuredGsonLazy.getValue();
        }

        public GsonProviderCompanion() {
        }
    }

    /**
     * Json 反序列化转换
     */
    public static final class BooleanDeserializer implements JsonDeserializer<Boolean> {
        /**
         * Accepts the strings "true" and "false" and the numbers 1 and 0; anything else yields
         * null. For example true gives true, "0" matches neither string but getAsInt gives 0 and
         * so false, and 2 gives null.
         */
        @Override
        public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            String str = null;

            try {
                // getAsString throws for objects and arrays; the exception is swallowed and str
                // stays null, so the number check runs next.
                str = json.getAsString();
            } catch (Exception e) {
            }

            if ("false".equals(str)) {
                return false;
            } else if ("true".equals(str)) {
                return true;
            } else {
                Integer number = null;

                try {
                    number = json.getAsInt();
                } catch (Exception e) {
                }

                // A null or non-zero number yields TRUE only for exactly 1 and null otherwise;
                // only 0 reaches the false branch.
                if (number == null || number != 0) {
                    return number != null && number == 1 ? Boolean.TRUE : null;
                }
                return false;
            }
        }
    }

    /**
     * Post-processes the server list after a normal parse; it holds the plain Gson passed in by
     * ConfiguredGsonFactory.
     */
    public static final class ServersDeserializer implements JsonDeserializer<AllServers2> {
        private final Gson gson;

        public ServersDeserializer(Gson plainGson) {
            this.gson = plainGson;
        }

        @Override
        public AllServers2 deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // The element is serialized back to text and parsed with the plain instance; parsing
            // through the configured instance would route AllServers2 back into this deserializer.
            AllServers2 allServers = (AllServers2) this.gson.fromJson(json.toString(), new GsonProvider.ServersDeserializer.AllServersAdapterTypeToken().getType());
            if (allServers != null) {
                // The VIP flag is set on the parsed objects before splitting, and the split copies
                // take city.isVip(), so the flag carries over to every VIP entry.
                Iterable<CityWithOneServerVo> vipServerList = allServers.getVipServers();
                if (vipServerList != null) {
                    for (CityWithOneServerVo serverVo : vipServerList) {
                        serverVo.setVip(true);
                    }
                }

                // every city is split into one entry per server
                Iterable<CityWithOneServerVo> cities = allServers.getServers();
                ArrayList<CityWithOneServerVo> cityList;
                if (cities != null) {
                    cityList = new ArrayList<>();
                    for (CityWithOneServerVo city : cities) {
                        Iterable<ServersList.Server> cityServers = city.getServers();
                        Collection<CityWithOneServerVo> splitCities;
                        if (cityServers != null) {
                            // collectionSizeOrDefault gives the collection's size, or 10 when the
                            // iterable is not a Collection; it only sizes the list.
                            splitCities = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cityServers, 10));
                            for (ServersList.Server server : cityServers) {
                                CityWithOneServerVo singleServerCity = new CityWithOneServerVo(city.getCityName(),
                                        Arrays.asList(server), city.getCountryCode(), city.getCountryName(),
                                        city.isVip(), city.getWeight(), city.getPriority());
                                splitCities.add(singleServerCity);
                            }
                        } else {
                            // A city whose server list is null adds no entries, so it drops out of
                            // the result.
                            splitCities = CollectionsKt.emptyList();
                        }
                        cityList.addAll(splitCities);
                    }
                } else {
                    // A missing server list stays null rather than becoming an empty list.
                    cityList = null;
                }

                // Same split for the VIP list, whose entries already carry the flag set above.
                Iterable<CityWithOneServerVo> serverList = allServers.getVipServers();
                ArrayList<CityWithOneServerVo> vipCityList;
                if (serverList != null) {
                    vipCityList = new ArrayList<>();
                    for (CityWithOneServerVo city : serverList) {
                        Iterable<ServersList.Server> cityServers = city.getServers();
                        Collection<CityWithOneServerVo> splitCities;
                        if (cityServers != null) {
                            splitCities = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cityServers, 10));
                            for (ServersList.Server server : cityServers) {
                                splitCities.add(new CityWithOneServerVo(city.getCityName(),
                                        Arrays.asList(server), city.getCountryCode(), city.getCountryName(),
                                        city.isVip(), city.getWeight(), city.getPriority()));
                            }
                        } else {
                            splitCities = CollectionsKt.emptyList();
                        }
                        vipCityList.addAll(splitCities);
                    }
                } else {
                    vipCityList = null;
                }

                // Code, message and update time pass through unchanged; a city with three servers
                // becomes three entries, each with a one-server list and the same name, country,
                // VIP flag, weight and priority.
                AllServers2 allServers2 = new AllServers2(allServers.getCode(), allServers.getMessage(), cityList, vipCityList, allServers.getUpdateTime());
                DebugLog.logMessage("gson", new AllServersLog(allServers2));
                return allServers2;
            }
            return null;
        }

        private static final class AllServersAdapterTypeToken extends TypeToken<AllServers2> {
        }
    }

    private static final class AllServersLog extends Lambda implements Function0 {
        final AllServers2 allServers;

        AllServersLog(AllServers2 allServers) {
            super(0);
            this.allServers = allServers;
        }

        @Override
        public Object invoke() {
            return "infinite loop? allServers2=" + String.valueOf(this.allServers);
        }
    }

    /**
     * Creates the configured instance; asking for the plain Gson here forces that instance to
     * exist before the builder runs.
     */
    private static final class ConfiguredGsonFactory extends Lambda implements Function0 {
        public static final GsonProvider.ConfiguredGsonFactory INSTANCE = new GsonProvider.ConfiguredGsonFactory();

        ConfiguredGsonFactory() {
            super(0);
        }

        @Override
        public Gson invoke() {
            GsonBuilder builder = new GsonBuilder();
            // Boolean.TYPE is the primitive boolean, so this adapter applies to primitive boolean
            // fields and not to boxed Boolean fields.
            builder.registerTypeAdapter(Boolean.TYPE, new BooleanDeserializer());
            builder.registerTypeAdapter(AllServers2.class, new ServersDeserializer(GsonProvider.companion.getPlainGson()));
            return builder.create();
        }
    }

    private static final class PlainGsonFactory extends Lambda implements Function0 {
        public static final GsonProvider.PlainGsonFactory INSTANCE = new GsonProvider.PlainGsonFactory();

        PlainGsonFactory() {
            super(0);
        }

        @Override
        public Gson invoke() {
            return new Gson();
        }
    }
}
