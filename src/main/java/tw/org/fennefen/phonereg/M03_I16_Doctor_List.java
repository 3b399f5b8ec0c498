/*
 * Shows a doctor information screen whose btn_educational button looks up a code for the doctor id
 * passed in the "doctorID" extra. queryDoctor runs the lookup on a worker thread, then a Handler
 * on the UI thread dismisses the progress dialog and either shows an error or opens the doctor
 * detail activity with that code. Both buttons share this activity as click listener, but onClick
 * acts only on btn_educational.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class M03_I16_Doctor_List extends Activity implements View.OnClickListener {

    private ProgressDialog progressDialog;
    private DialogHelper errorHandler;
    private String doctorCode;
    private Context context;
    private String doctorId;

    private void queryDoctor() {
        final PhoneRegService service = new PhoneRegService();
        // Show progress dialog now.
        progressDialog = ProgressDialog.show(this, "",
                getString(R.string.loading), true);

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Any error code other than "Err05" is shown and stops here; with "Err05" the flow
                // goes on to the empty-code check below.
                if (!service.errorCode.equals("")
                        && !service.errorCode.equals("Err05")) {
                    progressDialog.dismiss();
                    errorHandler.showText(RegUtils.translateErrorMessage(
                            getApplicationContext(), service.errorCode,
                            service.errorMessage));
                    return;
                }
                progressDialog.dismiss();

                // An empty code shows the Err05 message and opens no page.
                if (doctorCode.equalsIgnoreCase("")) {
                    errorHandler.showText((RegUtils.translateErrorMessage(
                            getApplicationContext(), "Err05", "")));
                    return;
                }

                Bundle educational_data = new Bundle();
                educational_data.putString("doctorID", doctorCode);

                // The detail page receives the looked-up code, not the incoming id, under
                // "doctorID".
                Intent intent = new Intent(context, M03_i19_Reg_Query_Doctor_Detail.class);
                intent.putExtras(educational_data);
                context.startActivity(intent);
                progressDialog.dismiss();
                return;
            }
        };
        // Start a new thread that will handle the query
        // requires.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // doctorCode is written on the worker thread before the message is sent, so the
                // handler reads the fetched value.
                doctorCode = service.getDrCode(doctorId);
                handler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_educational) {
            queryDoctor();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m03_i16_doctor_list);

        TitleBar title = new TitleBar(this);
        title.setTitle(R.string.doctor_info);


        errorHandler = new DialogHelper(this);
        context = this;
        // Id sent to getDrCode when the button is clicked.
        doctorId = getIntent().getExtras().getString("doctorID");
        Button educational = (Button) findViewById(R.id.btn_educational);
        educational.setOnClickListener(this);
        Button education = (Button) findViewById(R.id.btn_education);
        education.setOnClickListener(this);
    }

}
