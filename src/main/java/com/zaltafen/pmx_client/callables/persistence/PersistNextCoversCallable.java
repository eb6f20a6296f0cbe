package com.zaltafen.pmx_client.callables.persistence;

import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.List;

/**
 * Stores a further page of covers of a category selection, fetched through its next link: the
 * covers are added to those of the earlier pages.
 */
public class PersistNextCoversCallable extends PersistCoversCallable {

    public PersistNextCoversCallable(List<Cover> covers, CategorySelection categorySelection) {
        super(covers, categorySelection);
    }

    @Override
    public Void call() throws Exception {
        // There is no unlinking here, so the covers of the earlier pages keep their links to the
        // selection's categories.
        persistCovers();
        return null;
    }
}
