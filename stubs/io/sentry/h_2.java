package io.sentry;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Sentry's breadcrumb (not served). */
public final class h_2 {
    @SerializedName("timestamp")
    private final Date a;
    @SerializedName("message")
    public String e;
    @SerializedName("type")
    public String f;
    @SerializedName("data")
    public final ConcurrentHashMap<String, Object> g = new ConcurrentHashMap<>();
    @SerializedName("category")
    public String h;
    /**
     * Gson writes this as the enum name, such as DEBUG, unlike Sentry, which writes lower case.
     */
    @SerializedName("level")
    public t5 j;

    public h_2(Date timestamp) {
        this.a = timestamp;
    }

    public Date c() {
        return (Date) a.clone();
    }
}
