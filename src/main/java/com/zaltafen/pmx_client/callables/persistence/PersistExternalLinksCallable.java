/*
 * Writes each given external link with createOrUpdate and collects its id. It then reads all
 * stored links and deletes those whose id was not collected, so an empty list deletes every stored
 * link.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.profile.ExternalLink;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Stores the external links of the profile; those the profile no longer has are deleted.
 */
public class PersistExternalLinksCallable implements Callable<Void> {

    private List<ExternalLink> mExternalLinks;

    public PersistExternalLinksCallable(List<ExternalLink> externalLinks) {
        mExternalLinks = externalLinks;
    }

    @Override
    public Void call() throws Exception {
        RuntimeExceptionDao<ExternalLink, Integer> externalLinksDao =
                DatabaseAdapter.getInstance().getExternalLinksDao();
        Set<Long> externalLinkIds = new HashSet<>();
        for (ExternalLink externalLink : mExternalLinks) {
            externalLinksDao.createOrUpdate(externalLink);
            externalLinkIds.add(externalLink.mId);
        }
        // The full scan runs after the writes, so it also sees the links just created and keeps
        // them because their ids are in the set.
        for (ExternalLink externalLink : externalLinksDao.queryForAll()) {
            if (!externalLinkIds.contains(externalLink.mId)) {
                externalLinksDao.delete(externalLink);
            }
        }
        return null;
    }
}
