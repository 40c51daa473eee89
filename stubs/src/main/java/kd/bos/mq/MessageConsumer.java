// Stand-in for the host platform's message consumer type, which the message queue calls.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker);
}
