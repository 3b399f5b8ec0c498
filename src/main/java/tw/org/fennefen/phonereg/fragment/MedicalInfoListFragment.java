/*
 * Shows the host activity's medicalInfos list as a vertical list of rows through Adapter_M12I04.
 * The host must implement ContractHolder.Contract, which onAttach checks. It must also be an
 * M12_I04_MedicalInfo when onCreateView runs, because the list is read straight from that
 * activity's field. The listener is held only between attach and detach.
 */
package tw.org.fennefen.phonereg.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import tw.org.fennefen.phonereg.M12_I04_MedicalInfo;
import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.model.ItemRecord;
import tw.org.fennefen.phonereg.util.callback.ContractHolder;

public class MedicalInfoListFragment extends Fragment {
    private ContractHolder.Contract listener;

    public MedicalInfoListFragment() {
    }

    /**
     * The arguments are set to an empty Bundle; nothing here reads them.
     */
    public static MedicalInfoListFragment newInstance() {
        MedicalInfoListFragment fragment = new MedicalInfoListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_m12i04_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The list is read once, at view creation. If it is still null, no adapter is set and
            // the list stays empty; a later reassignment of the field is not seen here.
            List<ItemRecord> medicalInfos = ((M12_I04_MedicalInfo) getActivity()).medicalInfos;
            if (medicalInfos != null)
                recyclerView.setAdapter(new Adapter_M12I04(medicalInfos));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context without the contract fails at once with a RuntimeException that
        // names that context.
        if (context instanceof ContractHolder.Contract) {
            listener = (ContractHolder.Contract) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement CustomListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after it detaches.
        listener = null;
    }
}
