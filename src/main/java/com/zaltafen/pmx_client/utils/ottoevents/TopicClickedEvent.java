/*
 * Plain holder: the constructor stores the given topic, unchecked, in the public field.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.profile.Topic;

/**
 * Event carrying the clicked topic.
 */
public class TopicClickedEvent {

    public Topic mTopic;

    public TopicClickedEvent(Topic topic) {
        mTopic = topic;
    }
}
