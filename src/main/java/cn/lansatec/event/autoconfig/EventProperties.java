/*
 * Holds the event library's settings, which Spring Boot binds from properties under the prefix
 * named on the class: broker address, consumer group ids, the listener class for each group, the
 * fetch thread count, the handler thread name prefix and the handler pool sizes. The binder fills
 * each field through its setter and maps kebab-case keys onto camelCase fields, so
 * bootstrap-servers sets bootstrapServers.
 */
package cn.lansatec.event.autoconfig;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 事件配置, 前缀 lansatec.event
 */
@ConfigurationProperties(prefix = "lansatec.event")
public class EventProperties {

    /** 事件队列brokerList地址 */
    private String bootstrapServers;

    /** 消费组ID, 逗号分隔, 第一个为缺省消费组 */
    private String groupId;

    /** 消费组ID与监听器类名 */
    private Map<String, String> listenerClass;

    /** 客户端拉取数据的线程数, 不配置时使用客户端的缺省值 */
    private Integer fetchDataWorkerNumber;

    /** 事件处理线程名前缀 */
    private String workerNamePrefix = "lansatec-event-handler-";

    /** 事件处理线程池 */
    private HandlerExecutorConfig handlerExecutorConfig = new HandlerExecutorConfig();

    public String getBootstrapServers() {
        return bootstrapServers;
    }

    public void setBootstrapServers(String bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Null when no listener-class entries are given; each key is the group id written after
     * listener-class., so listener-class.example-audit=x.Y gives the key example-audit and the
     * value x.Y.
     */
    public Map<String, String> getListenerClass() {
        return listenerClass;
    }

    public void setListenerClass(Map<String, String> listenerClass) {
        this.listenerClass = listenerClass;
    }

    /**
     * Integer rather than int so that an unset property stays null instead of becoming 0.
     */
    public Integer getFetchDataWorkerNumber() {
        return fetchDataWorkerNumber;
    }

    public void setFetchDataWorkerNumber(Integer fetchDataWorkerNumber) {
        this.fetchDataWorkerNumber = fetchDataWorkerNumber;
    }

    /**
     * Defaults to lansatec-event-handler- unless a property overrides it.
     */
    public String getWorkerNamePrefix() {
        return workerNamePrefix;
    }

    public void setWorkerNamePrefix(String workerNamePrefix) {
        this.workerNamePrefix = workerNamePrefix;
    }

    public HandlerExecutorConfig getHandlerExecutorConfig() {
        return handlerExecutorConfig;
    }

    public void setHandlerExecutorConfig(HandlerExecutorConfig handlerExecutorConfig) {
        this.handlerExecutorConfig = handlerExecutorConfig;
    }

    /**
     * Bound from the nested handler-executor-config keys, such as
     * handler-executor-config.core-pool-size=8; any key left unset keeps its default of 4 or 16.
     */
    public static class HandlerExecutorConfig {

        private int corePoolSize = 4;

        private int maximumPoolSize = 16;

        public int getCorePoolSize() {
            return corePoolSize;
        }

        public void setCorePoolSize(int corePoolSize) {
            this.corePoolSize = corePoolSize;
        }

        public int getMaximumPoolSize() {
            return maximumPoolSize;
        }

        public void setMaximumPoolSize(int maximumPoolSize) {
            this.maximumPoolSize = maximumPoolSize;
        }
    }
}
