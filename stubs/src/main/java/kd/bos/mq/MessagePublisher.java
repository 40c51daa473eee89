// Stand-in for the host platform's message publisher: records each message on its queue.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message, String partitionKey);

    void close();
}
