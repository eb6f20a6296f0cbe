/*
 * Fills a grid of topic tiles. setTopics replaces the list and redraws, and getView binds each
 * recycled or newly inflated tile to the topic's title and image. Volley's NetworkImageView loads
 * that image from the topic's URL through the application's shared image loader.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.profile.Topic;

import java.util.ArrayList;
import java.util.List;

/**
 * Topic tiles: the topic's image with its title below.
 */
public class TopicsGridAdapter extends BaseAdapter {

    private Context mContext;
    private List<Topic> mTopics = new ArrayList<>();

    public TopicsGridAdapter(Context context) {
        mContext = context;
    }

    public void setTopics(List<Topic> topics) {
        mTopics = topics;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTopics.size();
    }

    @Override
    public Topic getItem(int position) {
        return mTopics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Topic ids serve as item ids, so a tile's id does not depend on its position.
        return getItem(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView != null
                ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.topic_grid_item, parent, false);
        Topic topic = getItem(position);
        ((TextView) itemView.findViewById(R.id.topic_grid_item_title)).setText(topic.mTitle);
        ((NetworkImageView) itemView.findViewById(R.id.topic_grid_item_image))
                .setImageUrl(topic.mImageUrl, PMXApplication.getImageLoader());
        return itemView;
    }
}
