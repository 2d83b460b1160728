package dev.ivo.aigateway.node;

/** A request for work. The body travels as bytes, never interpreted here. */
public final class NodeProtocol$Run extends NodeProtocol.Incoming {
    public final String id;
    public final String model;
    public final String contentType;
    public final byte[] body;
    /** Which path carried this run — {@code direct-lan}, {@code cloud-provider}, … — or null
     *  when absent or unknown. */
    public final String path;

    public NodeProtocol$Run(String id, String model, String contentType, byte[] body, String path) {
        super("run");
        this.id = id;
        this.model = model;
        this.contentType = contentType;
        this.body = body;
        this.path = path == null || !path.matches(
                "ipc|cloud-provider|hub-public|hub-lan|direct-lan|direct-public") ? null : path;
    }
}
