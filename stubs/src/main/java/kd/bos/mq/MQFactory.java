// Stand-in for the host platform's message queue factory: publishers record and log the messages
// per queue; no broker runs here.
package kd.bos.mq;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.partition.PartitionStrategy;

public final class MQFactory {
    private static final Log LOG = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, List<Object>> published = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public List<Object> getPublished(String queue) {
        return published.computeIfAbsent(queue, k -> new CopyOnWriteArrayList<>());
    }

    public MessagePublisher createPartitionPublisher(String queue, String region, PartitionStrategy strategy) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message, String partitionKey) {
                getPublished(queue).add(message);
                LOG.info("published on {} ({}): {}", queue, partitionKey, message);
            }

            @Override
            public void close() {
            }
        };
    }
}
