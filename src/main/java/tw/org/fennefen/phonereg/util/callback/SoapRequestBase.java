package tw.org.fennefen.phonereg.util.callback;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.io.IOException;

import org.b.a.j;
import org.b.b.b_2;
import org.xmlpull.v1.XmlPullParserException;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.RegUtils;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

/**
 * Subclasses add parameters to soapEnvelope before startRequest and read the reply in onResponse,
 * which runs on the worker thread, not the main thread.
 */
public abstract class SoapRequestBase {

    protected final String namespace;
    protected j soapEnvelope;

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
        soapEnvelope = new j(namespace, this.serviceName);
    }

    protected abstract void onResponse(j result);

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
     * The action is namespace plus service name, matching the envelope built in the constructor.
     */
    private String getSoapAction() {
        return namespace + serviceName;
    }

    protected void startRequest(String mainUrl) {
        // Without a network, only the first errMsg entry is shown. No request runs and the handler
        // gets no message.
        if (hasNoNetwork()) {
            String[] errMsgs = context.getResources().getStringArray(R.array.errMsg);
            new DialogHelper(this.context).showText(errMsgs[0]);
            return;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.loading));
        // Back does not close the dialog; only its cancel button does.
        progressDialog.setCancelable(false);
        progressDialog.setButton(context.getString(R.string.cancel), cancelListener);
        progressDialog.show();

        task = new SoapTask(mainUrl);
        new Thread(task).start();
    }

    private class SoapTask implements Runnable {
        private org.b.a.l transport;
        private int retries = 0;
        private boolean cancelled = false;
        private String soapAction = getSoapAction();
        private b_2 soapClient;

        private SoapTask(String mainUrl) {
            transport = new org.b.a.l(110);
            transport.p = true;
            transport.a(soapEnvelope);
            soapClient = new b_2(mainUrl);
        }

        public void callService() {
            try {
                soapClient.a(soapAction, transport);
                if (cancelled) return;
                try {
                    j result = (j) transport.a;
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

        /**
         * Only sets a flag. The call in progress is not interrupted and its reply is skipped, but
         * the handler message still goes out.
         */
        public void cancel() {
            cancelled = true;
        }

        /**
         * The handler always gets R.id.response after the call, whether it succeeded, failed or
         * was cancelled.
         */
        @Override
        public void run() {
            callService();
            sendResult();
            dismissProgress();
        }
    }
}
