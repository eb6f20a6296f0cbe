/*
 * Parses the promotions response with Gson and replaces every stored promotion element with the
 * parsed ones. Everything happens inside one SQLite transaction, so a failure while deleting or
 * inserting leaves the previous rows untouched. The exception then reaches the base task's
 * doInBackground, which reports it as failed.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.task.BaseTask;

import java.io.Reader;

/**
 * Parses the promotions response and replaces the stored promotion elements with its elements,
 * in one transaction, so a failure keeps the previous ones.
 */
public class PersistPromotionsResponseTask extends BasePersistJsonResponseTask<PromotionsContainer> {

    public PersistPromotionsResponseTask(BaseTask.TaskListener<PromotionsContainer> listener) {
        super(listener);
    }

    @Override
    protected PromotionsContainer parseJson(Reader responseReader) throws Exception {
        // Gson maps the whole response onto PromotionsContainer in one pass, reading straight from
        // the Reader.
        return new Gson().fromJson(responseReader, PromotionsContainer.class);
    }

    @Override
    protected void persistJson(PromotionsContainer promotionsContainer) {
        RuntimeExceptionDao<PromotionElement, Integer> promotionElementsDao = DatabaseAdapter.getInstance()
                .getPromotionElementsDao();
        SQLiteDatabase db = DatabaseAdapter.getInstance().getWriteableDatabase();
        // The DAO's delete and create run on the database returned here, so both take part in this
        // transaction.
        db.beginTransaction();
        try {
            // All old rows go first, so elements that are missing from the response do not
            // survive.
            promotionElementsDao.delete(promotionElementsDao.queryForAll());
            for (PromotionElement promotionElement : promotionsContainer.getPromotionElements()) {
                promotionElementsDao.create(promotionElement);
            }
            // Marks success only after every insert has returned; an exception thrown earlier
            // skips this line.
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only when the transaction was marked successful; otherwise it
            // rolls back the delete and any inserts.
            db.endTransaction();
        }
    }
}
