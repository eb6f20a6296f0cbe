/*
 * Brings the stored special interests in line with the given list. Each interest is written with
 * createOrUpdate and its id noted, then a scan of all stored rows deletes any whose id was not
 * noted. An empty list leaves no special interest stored.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Stores the special interests of the profile; those the profile no longer has are deleted.
 */
public class PersistSpecialInterestsCallable implements Callable<Void> {

    private List<SpecialInterest> mSpecialInterests;

    public PersistSpecialInterestsCallable(List<SpecialInterest> specialInterests) {
        mSpecialInterests = specialInterests;
    }

    @Override
    public Void call() throws Exception {
        RuntimeExceptionDao<SpecialInterest, Integer> specialInterestsDao =
                DatabaseAdapter.getInstance().getSpecialInterestsDao();
        // Ids are collected as the rows are written, so an id that appears twice in the list is
        // written twice and counted once.
        Set<Long> specialInterestIds = new HashSet<>();
        for (SpecialInterest specialInterest : mSpecialInterests) {
            specialInterestsDao.createOrUpdate(specialInterest);
            specialInterestIds.add(specialInterest.mId);
        }
        for (SpecialInterest specialInterest : specialInterestsDao.queryForAll()) {
            if (!specialInterestIds.contains(specialInterest.mId)) {
                specialInterestsDao.delete(specialInterest);
            }
        }
        return null;
    }
}
