package cn.lansatec.event.listener;

/**
 * 默认的事件监听器
 *
 */
public class LansatecEventListener extends GroupEventListener {

}
