/*
 * Checks that the example application refuses to start under each of four bad settings, with a
 * given text in the failure, and that the handler and listener mappings throw
 * IllegalArgumentException on input they reject. Each start gets random bootstrap servers, so its
 * clients share servers with no other context.
 */
package cn.lansatec.event;

import cn.lansatec.cwos.client.event.event.BaseEvent;
import cn.lansatec.event.example.ExampleApplication;
import cn.lansatec.event.handler.EventHandlerMapping;
import cn.lansatec.event.listener.GroupListnerClassMapping;
import cn.lansatec.event.listener.LansatecEventListener;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.SpringApplication;
import org.springframework.core.NestedExceptionUtils;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What start-up and the mappings refuse.
 */
class LansatecEventStartupTest {

    /**
     * Each row gives a program argument and a text that the innermost cause's message must
     * contain; '|' is the delimiter so that a value made only of commas survives as one cell.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "--lansatec.event.group-id=,,                                      | 消费组ID不能为空",
            "--lansatec.event.listener-class.example-audit=                    | groupId[example-audit]缺少listener-class",
            "--lansatec.event.listener-class.example-audit=no.such.Listener    | no.such.Listener",
            // the placeholder is not resolved, so its literal text names a group that is not configured
            "--example.audit-group=                                            | 没有找到groupId[${example.audit-group}]",
    })
    void startupFailsOnABadConfiguration(String property, String cause) {
        // close() runs only if start-up succeeds, so a context that starts anyway is shut before
        // assertThrows fails the test.
        Exception failure = assertThrows(Exception.class, () -> SpringApplication.run(ExampleApplication.class,
                "--lansatec.event.bootstrap-servers=" + UUID.randomUUID(), property).close());
        // Start-up errors come wrapped in bean creation exceptions, so the innermost cause carries
        // the library's own message.
        String message = NestedExceptionUtils.getMostSpecificCause(failure).getMessage();
        assertTrue(message.contains(cause), message);
    }

    @Test
    void mappingsRefuseWhatTheyCannotHold() {
        // A lookup for a group with no registered handlers is expected to throw instead of
        // returning an empty map.
        assertThrows(IllegalArgumentException.class,
                () -> new EventHandlerMapping().getServiceCodeHandlerListMap("group", BaseEvent.class));
        GroupListnerClassMapping groupListnerClassMapping = new GroupListnerClassMapping();
        groupListnerClassMapping.register(LansatecEventListener.class, "group");
        // Registering the same listener class again for the same group must be refused.
        assertThrows(IllegalArgumentException.class,
                () -> groupListnerClassMapping.register(LansatecEventListener.class, "group"));
    }
}
