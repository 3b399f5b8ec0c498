/*
 * Runs one SOAP 1.1 call per request on a new thread while a progress dialog with a Cancel button
 * is shown. After the call, the handler, if there is one, gets an empty R.id.response message and
 * the dialog is closed. That message carries no result, so a receiver cannot tell success, failure
 * or cancel apart from it.
 */
package tw.org.fennefen.phonereg.util.callback;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.RegUtils;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

/**
 * Subclasses add parameters to soapRequest before startRequest and read the reply in onResponse,
 * which runs on the worker thread, not the main thread.
 */
public abstract class SoapRequestBase {

    protected final String namespace;
    protected SoapObject soapRequest;

    private Context context;
    protected Handler handler;
    private ProgressDialog progressDialog;
    private SoapTask task;
    protected final String serviceName;

    public SoapRequestBase(Context context, String serviceName, Handler handler) {
        namespace = "http://tempuri.org/";
        this.context = context;
        this.serviceName = serviceName;
        this.handler = handler;
        soapRequest = new SoapObject(namespace, this.serviceName);
    }

    protected abstract void onResponse(SoapObject result);

    private void sendResult() {
        if (hasHandler()) {
            handler.sendEmptyMessage(R.id.response);
        }
    }

    protected boolean hasHandler() {
        return handler != null;
    }

    private boolean hasNoNetwork() {
        return !RegUtils.isNetworkAvailable(context);
    }

    /**
     * Cancel only sets the flag; the running HTTP call is not interrupted, and its response is
     * just dropped.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (task != null) {
                task.cancel();
            }
            dismissProgress();
        }
    };

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The action is namespace plus service name, matching the request built in the constructor.
     */
    private String getSoapAction() {
        return namespace + serviceName;
    }

    protected void startRequest(String mainUrl) {
        // Without a network the first errMsg entry is shown and nothing else happens: no task, no
        // progress dialog and no handler message.
        if (hasNoNetwork()) {
            String[] errMsgs = context.getResources().getStringArray(R.array.errMsg);
            new DialogHelper(this.context).showText(errMsgs[0]);
            return;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.loading));
        // Back presses and outside taps cannot close the dialog; only the Cancel button or the end
        // of the task does.
        progressDialog.setCancelable(false);
        progressDialog.setButton(context.getString(R.string.cancel), cancelListener);
        progressDialog.show();

        task = new SoapTask(mainUrl);
        new Thread(task).start();
    }

    private class SoapTask implements Runnable {
        private SoapSerializationEnvelope envelope;
        private int retries = 0;
        private boolean cancelled = false;
        private String soapAction = getSoapAction();
        private HttpTransportSE soapClient;

        private SoapTask(String mainUrl) {
            envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet switches ksoap2 to the encoding that .NET-based services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapRequest);
            soapClient = new HttpTransportSE(mainUrl);
        }

        public void callService() {
            try {
                soapClient.call(soapAction, envelope);
                if (cancelled) return;
                try {
                    // A body of any other type fails the cast; the error is printed and onResponse
                    // is skipped.
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    onResponse(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Runs in this order whatever happened: the call, then the handler message, then
            // closing the dialog.
            callService();
            sendResult();
            dismissProgress();
        }
    }
}
