package tw.org.fennefen.phonereg.paymentActive.data;

import java.io.Serializable;

public class PayInfo implements Serializable {
	public String clinicNo ;
	public String opdDate ;
	public String opdTimeName ;
	public String deptName ;
	public String doctorName ;
	public String amount ;
	public String chartNo ;
	public String patientName ;
	public String idNum ;
	public String birthday ;
	public String lockYN ;
	public String receiveMedicineNo ;
	public String feesDate ;
	public String feeeDate ;
	public String lockDescription ;
	public String transNo ;
	public String transTime ;
	public String hospitalName ;
	public String abnormalFlag ;
	public String patientId ;
	public String idNumber ;
	public String date ;
	public String timeSuffix ;
	public boolean selected ;
	public String errorMessage ;
	public String division ;
	public String noonType ;
	public String sum ;
}
