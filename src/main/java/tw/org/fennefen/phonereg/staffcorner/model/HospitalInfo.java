/*
 * Carries the chosen hospital's zone and name between screens by writing both to a Parcel and
 * rebuilding an instance from it.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The hospital the staff corner was opened from: its id (the zone code sent to the services) and
 * its display name. Passed between the staff screens as the "Hospital_Info" extra.
 */
public class HospitalInfo implements Parcelable {
    private String zone;
    private String name;

    /**
     * The id parameter is stored as zone, which is the value getZone returns.
     */
    public HospitalInfo(String id, String name) {
        this.zone = id;
        this.name = name;
    }

    public String getZone() {
        return zone;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Zone is written first, then name; createFromParcel must read them in the same order.
        dest.writeString(zone);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<HospitalInfo> CREATOR = new Parcelable.Creator<HospitalInfo>() {
        public HospitalInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString gives the zone and
            // the second the name, matching writeToParcel.
            return new HospitalInfo(in.readString(), in.readString());
        }

        public HospitalInfo[] newArray(int size) {
            return new HospitalInfo[size];
        }
    };
}
