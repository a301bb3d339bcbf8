/*
 * Maps the Authorizer contract onto the SDK's Debit transaction calls. authorize continues an
 * existing transaction, requestPermissions fetches pending transactions, and requestToken cancels
 * a transaction. Each method reports through its listener from the SDK callback. SDK transactions
 * are converted to AuthParams and SDK errors to SdkError with ModelConverter, and the class keeps
 * no state.
 */
package jp.obdelor.webqroom.v1.sdk;

import android.app.Activity;

import com.ralnevan.android.bank.Debit;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.obdelor.webqroom.sdk.Authorizer;
import jp.obdelor.webqroom.sdk.Outcome;
import jp.obdelor.webqroom.sdk.Status;

public class DebitAdapter implements Authorizer {
	/*
	 * @see jp.obdelor.webqroom.sdk.Authorizer#authorize(android.app.Activity, java.lang.String, jp.obdelor.webqroom.sdk.Authorizer.StatusListener)
	 */
	@Override
	public void authorize(Activity activity, String transactionId, final StatusListener listener) {
		// The activity argument is not passed on; the SDK call takes only the transaction id. The
		// three callbacks map to Status.success with the converted transaction, Status.error with
		// the converted error, and Status.cancel with neither.
		Debit.continueTransaction(transactionId, new Debit.OnProcessTransactionWithDialogComplete() {
			/*
			 * @see com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete#onSuccess(com.ralnevan.android.bank.Debit.Transaction)
			 */
			@Override
			public void onSuccess(Debit.Transaction transaction) {
				listener.onStatus(Status.success, null, ModelConverter.toTransaction(transaction));
			}
			
			/*
			 * @see com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete#onError(com.ralnevan.android.Error)
			 */
			@Override
			public void onError(com.ralnevan.android.Error error) {
				listener.onStatus(Status.error, ModelConverter.toError(error), null);
			}
			
			/*
			 * @see com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete#onCancel()
			 */
			@Override
			public void onCancel() {
				listener.onStatus(Status.cancel, null, null);
			}
		}); 
	}
	
	/*
	 * @see jp.obdelor.webqroom.sdk.Authorizer#requestPermissions(jp.obdelor.webqroom.sdk.Authorizer.PermissionListener)
	 */
	@Override
	public void requestPermissions(final PermissionListener listener) {
		Debit.getPendingTransactions(new Debit.OnProcessTransactionComplete() {
			/*
			 * @see com.ralnevan.android.bank.Debit.OnProcessTransactionComplete#onSuccess(com.ralnevan.android.bank.Debit.Transaction)
			 */
			@Override
			public void onSuccess(Debit.Transaction param) {
				// Only the id of the one transaction delivered to onSuccess is reported.
				// Arrays.asList gives a one-element, fixed-size list that cannot grow.
				List<String> permissions = Arrays.asList(new String[]{ param.getId() });
				listener.onPermissions(Outcome.success, null, permissions);
			}
			
			/*
			 * @see com.ralnevan.android.bank.Debit.OnProcessTransactionComplete#onError(com.ralnevan.android.Error)
			 */
			@Override
			public void onError(com.ralnevan.android.Error ex) {
				// On error the listener gets an empty immutable list instead of null, so it can
				// iterate without a null check.
				listener.onPermissions(Outcome.error, ModelConverter.toError(ex), Collections.emptyList());
			}
		});
	}
	
	/*
	 * @see jp.obdelor.webqroom.sdk.Authorizer#requestToken(java.lang.String, jp.obdelor.webqroom.sdk.Authorizer.TokenListener)
	 */
	@Override
	public void requestToken(String transactionId, final TokenListener listener) {
		// This call cancels the transaction with the given id. The transaction handed to onSuccess
		// is converted to AuthParams and passed to the listener.
		Debit.cancelTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
			/*
			 * @see com.ralnevan.android.bank.Debit.OnProcessTransactionComplete#onSuccess(com.ralnevan.android.bank.Debit.Transaction)
			 */
			@Override
			public void onSuccess(Debit.Transaction param) {
				listener.onToken(Outcome.success, null, ModelConverter.toTransaction(param));
			}
			
			/*
			 * @see com.ralnevan.android.bank.Debit.OnProcessTransactionComplete#onError(com.ralnevan.android.Error)
			 */
			@Override
			public void onError(com.ralnevan.android.Error ex) {
				listener.onToken(Outcome.error, ModelConverter.toError(ex), null);
			}
		});
	}
}
