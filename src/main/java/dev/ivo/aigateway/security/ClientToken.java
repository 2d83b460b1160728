package dev.ivo.aigateway.security;

import java.util.Set;

/** An authenticated client: its name, the models it may use and its rate budget. */
public final class ClientToken {
  public final String client;
  /** Model ids this client may use; "*" allows every model. */
  public final Set<String> models;
  public final int ratePerMinute;
  /** A hub token: the only kind a model node admits. */
  public final boolean hub;
  /** A node token: may only register its node on a hub. */
  public final boolean node;

  public ClientToken(String client, Set<String> models, int ratePerMinute) {
    this(client, models, ratePerMinute, false, false);
  }

  public ClientToken(String client, Set<String> models, int ratePerMinute, boolean hub, boolean node) {
    this.client = client;
    this.models = models;
    this.ratePerMinute = ratePerMinute;
    this.hub = hub;
    this.node = node;
  }

  public boolean allows(String modelId) {
    return models.contains("*") || models.contains(modelId);
  }
}
