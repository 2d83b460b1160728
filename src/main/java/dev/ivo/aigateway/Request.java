package dev.ivo.aigateway;

import java.util.List;

/**
 * A recipe benchmark's result: {@link #url} the backend, {@link #method} the model version,
 * {@link #headers} the accelerators skipped at load, and per run the runner, invoke and total
 * milliseconds ({@link #tags}, {@link #body}, {@link #lazyCacheControl}).
 */
public final class Request {
    public final String url;
    public final String method;
    public final List<String> headers;
    public final double[] tags;
    public final double[] body;
    public final double[] lazyCacheControl;

    public Request(String url, String method, List<String> headers, double[] tags, double[] body,
                   double[] lazyCacheControl) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.tags = tags;
        this.body = body;
        this.lazyCacheControl = lazyCacheControl;
    }
}
