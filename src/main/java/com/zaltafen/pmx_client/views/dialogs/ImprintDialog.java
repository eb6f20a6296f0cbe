/*
 * Builds a dialog with one button per external link read from the database. The constructor sets
 * the layout, finds the links container and starts a background load; that load's listener adds a
 * button per link to the container. Each button opens its own link's URL in the in-app browser.
 * The container starts empty and fills only after the load finishes, so the dialog can show before
 * its buttons do.
 */
package com.zaltafen.pmx_client.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.List;

/**
 * Lists the publisher's pages that the profile links to (imprint, terms, ...); a tap opens one in
 * the in-app browser.
 */
public class ImprintDialog extends Dialog {

    private final ViewGroup mLinksContainer;

    public ImprintDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.launcher_imprint_dialog);
        // Assigned before the load starts; the listener that fills the container runs later, after
        // doInBackground has returned.
        mLinksContainer = (ViewGroup) findViewById(R.id.imprint_dialog_links);
        initLinksAsync();
    }

    private void initLinksAsync() {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<ExternalLink>>(createLinksListener()) {
            @Override
            protected List<ExternalLink> doInBackground() {
                // The database read is done as a background task rather than in the constructor,
                // and its result is the list that onTaskFinished receives.
                return DatabaseHelper.getExternalLinks();
            }
        });
    }

    private AutomaticInvokerTaskListener<List<ExternalLink>> createLinksListener() {
        return new AutomaticInvokerTaskListener<List<ExternalLink>>() {
            @Override
            public void onTaskFinished(List<ExternalLink> externalLinks) {
                // Buttons are appended in the list's order, so the order from the database is the
                // order shown.
                for (ExternalLink externalLink : externalLinks) {
                    addLinkButton(externalLink);
                }
            }
        };
    }

    private void addLinkButton(final ExternalLink externalLink) {
        // Inflating with the container as parent but attachToRoot false gives the button the
        // container's layout params; addView below attaches it.
        Button button = (Button) LayoutInflater.from(getContext())
                .inflate(R.layout.custom_alert_dialog_button_layout, mLinksContainer, false);
        button.setText(externalLink.mTitle);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // externalLink is final so the click listener can capture it, and each button
                // opens only its own link.
                Utils.openInternalBrowser(getContext(), externalLink.mUrl);
            }
        });
        mLinksContainer.addView(button);
    }
}
