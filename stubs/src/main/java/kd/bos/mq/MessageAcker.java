// Stand-in for the host platform's message acknowledgement, handed in by the message queue.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
