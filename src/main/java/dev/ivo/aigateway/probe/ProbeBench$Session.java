/*
 * One opened model that can be invoked repeatedly and must be closed after use.
 */
package dev.ivo.aigateway.probe;

public interface ProbeBench$Session extends AutoCloseable {
    void invoke();
}
