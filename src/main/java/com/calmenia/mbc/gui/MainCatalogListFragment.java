package com.calmenia.mbc.gui;

import androidx.fragment.app.Fragment;

// TODO(#5): list one view mode's catalogs in a tab of MainActivity, each row opening its popup through manageNote.
public class MainCatalogListFragment extends Fragment {
}
