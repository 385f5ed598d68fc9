/*
 * Carries the arguments of PurchaseSession.queryInventoryAsync so that the query can be posted to
 * the UI thread and started there with the session's helper and listener.
 */
package app.store.billing;

import app.store.billing.iab.BillingHelper;

import c.i.b.b_2;

import java.util.List;

public class SessionTask
    implements Runnable
{
    public final InAppPurchaseController.PurchaseSession session;
    public final boolean                                 reportResult;
    public final List                                    products;
    public final BillingHelper.QueryInventoryFinishedListener listener;

    public SessionTask(InAppPurchaseController.PurchaseSession session_, boolean reportResult_, List products_, BillingHelper.QueryInventoryFinishedListener listener_)
    {
        session = session_;
        reportResult = reportResult_;
        products = products_;
        listener = listener_;
    }

    /**
     * Reads session.helper when the task runs, after the posting code released the owner monitor;
     * an AsyncInProgressException is passed to b_2.w.
     */
    @Override
    public void run()
    {
        try
        {
            session.helper.queryInventoryAsync(reportResult, products, null, listener);
        }
        catch (BillingHelper.AsyncInProgressException e)
        {
            b_2.w("Murl [Store]", "IabAsyncInProgressException: " + e.getMessage());
        }
    }
}
