package co.zenvafen.messenger.auth;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import co.zenvafen.messenger.R;
import co.zenvafen.messenger.util.Country;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Full-screen country list shown inside auth_container; a tap reports the choice to the host
 * activity and pops this fragment off the back stack.
 */
public class CountryPickerFragment extends Fragment
{
  public static final String TAG = "CountryPickerFragment";

  public static final String NAME = "CountryPickerFragment";

  private OnCountryPickerFragmentInteractionListener listener;

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    try {
      // The host activity has to implement the listener, because row clicks call it with no null
      // check; failing fast here makes the error show at attach time rather than on the first tap.
      listener = (OnCountryPickerFragmentInteractionListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(
          activity.toString() + " must implement " + OnCountryPickerFragmentInteractionListener.class.getSimpleName());
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    View rootView = getView();
    if (rootView != null) {
      // Hides any keyboard left open by the phone-number screen, which would otherwise cover the
      // list when returning to this fragment.
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
  {
    // Inflated with no parent, so layout params on the root element are ignored.
    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.country_picker, null);

    ListView countryList = (ListView) rootView.findViewById(R.id.countries);
    ImageButton backButton = (ImageButton) rootView.findViewById(R.id.auth_code_cancel);
    backButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        getFragmentManager().popBackStack();
      }
    });

    // The adapter sorts its own copy, so Country.ALL keeps its original order.
    CountryAdapter countryAdapter = new CountryAdapter(getActivity(), R.layout.country_picker_row, Country.ALL);
    countryList.setAdapter(countryAdapter);

    return rootView;
  }

  public static void load(FragmentManager manager) {
    FragmentTransaction transaction = manager.beginTransaction();
    transaction.setCustomAnimations(R.animator.short_fade_in, R.animator.short_fade_out,
                                    R.animator.short_fade_in, R.animator.short_fade_out);
    // Replaces the current auth screen; the back-stack entry lets both the back button and a row
    // tap return to it with popBackStack().
    transaction.replace(R.id.auth_container, new CountryPickerFragment(), CountryPickerFragment.TAG);
    transaction.addToBackStack(CountryPickerFragment.TAG);
    transaction.commit();
  }

  public interface OnCountryPickerFragmentInteractionListener {
    void onCountryChosen(Country country);
  }

  /**
   * Rows are sorted by name with Å treated as A, and section keys are the first letters after that
   * same mapping, so the fast-scroll index follows the same order as the list.
   */
  public class CountryAdapter extends ArrayAdapter<Country> implements SectionIndexer
  {
    private final Context                      context;
    private final int                          resource;
    private final LayoutInflater               inflater;
    private final Map<String, Integer>         sections = new LinkedHashMap<>();
    private final Object[]                     sectionKeys;

    public CountryAdapter(Context context, int resource, List<Country> objects) {
      super(context, resource);
      List<Country> copy = new ArrayList<>(objects);
      Collections.sort(copy, new Comparator<Country>() {
        @Override
        public int compare(Country lhs, Country rhs) {
          // Mapping Å to A puts those names among the A entries instead of after Z, where plain
          // String.compareTo would put them.
          return sortableString(lhs.name).compareTo(sortableString(rhs.name));
        }
      });
      addAll(copy);
      this.context  = context;
      this.resource = resource;
      this.inflater = LayoutInflater.from(this.context);

      // Runs after addAll, so getKeyForPosition reads the sorted list. Only the first position of
      // each key is kept, which works because equal keys are next to each other once sorted.
      // Example: if positions 0 to 2 start with A and position 3 starts with B, the map is A→0,
      // B→3.
      for (int i=0;i<objects.size();i++) {
        String key = getKeyForPosition(i);
        if (!sections.containsKey(key)) {
          sections.put(key, i);
        }
      }

      // Keys keep insertion order, which is also sorted order, so getSectionForPosition can use a
      // binary search on this array.
      sectionKeys = sections.keySet().toArray();
    }

    private String sortableString(String in) {
      return in.replaceAll("\u00c5", "A");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final View        view;
      final Country country = getItem(position);

      if (convertView == null)
        view = inflater.inflate(resource, parent, false);
      else
        view = convertView;

      bindView(view, context, country);
      return view;
    }

    private void bindView(View view, Context context, final Country country) {
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The listener is called before the pop, so the host receives the choice while this
          // fragment is still attached.
          CountryPickerFragment.this.listener.onCountryChosen(country);
          CountryPickerFragment.this.getFragmentManager().popBackStack();
        }
      });

      ((TextView)view.findViewById(R.id.country_name)).setText(country.name);
      ((TextView)view.findViewById(R.id.country_code)).setText("+"+country.countryPrefix);
    }

    @Override
    public Object[] getSections() {
      return sectionKeys;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
      String key = (String) sectionKeys[sectionIndex];
      return sections.get(key);
    }

    private String getKeyForPosition(int position) {
      return sortableString(getItem(position).name.substring(0,1).toUpperCase());
    }

    @Override
    public int getSectionForPosition(int position) {
      // The key of any list position is always in sectionKeys, so the search returns its section
      // index.
      return Arrays.binarySearch(sectionKeys, getKeyForPosition(position));
    }
  }
}
