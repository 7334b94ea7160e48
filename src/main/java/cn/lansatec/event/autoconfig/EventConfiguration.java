/*
 * Registers the event manager and the initializer as Spring beans, and enables binding of
 * EventProperties, which Spring then injects into the initializer's factory method.
 */
package cn.lansatec.event.autoconfig;

import cn.lansatec.event.LansatecEventInitializing;
import cn.lansatec.event.LansatecEventManager;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

@EnableConfigurationProperties(EventProperties.class)
public class EventConfiguration {

    @Bean
    public LansatecEventManager lansatecEventManager() {
        return new LansatecEventManager();
    }

    /**
     * The bean name is taken from this method name, capitalized as written.
     */
    @Bean
    public LansatecEventInitializing LansatecEventInitializing(EventProperties eventProperties) {
        return new LansatecEventInitializing(eventProperties);
    }
}
