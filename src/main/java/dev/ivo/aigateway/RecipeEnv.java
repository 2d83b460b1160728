package dev.ivo.aigateway;

/** The recipe manager's way to its environment; {@code logs[0]} is set once the manager exists. */
public final class RecipeEnv {
    public final GatewayLog[] logs;

    public RecipeEnv(GatewayLog[] logs) {
        this.logs = logs;
    }
}
