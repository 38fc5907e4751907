package com.norvofen.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * First-run screen, opened by MainActivity while no language is saved. The chosen code is saved
 * in the session, then the start continues as MainActivity would have continued it.
 */
public class LanguageSelectionActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_selection);

        RecyclerView rvLanguages = findViewById(R.id.rvLanguages);

        // Each name is shown in its own language, so it reads the same whatever is chosen
        List<LanguageModel> languages = new ArrayList<>();
        languages.add(new LanguageModel(getString(R.string.lang_name_english), "en"));
        languages.add(new LanguageModel(getString(R.string.lang_name_hindi), "hi"));

        rvLanguages.setLayoutManager(new LinearLayoutManager(this));
        rvLanguages.setAdapter(new LanguageAdapter(languages, new AppCallbackListener(9, this)));
    }

    /**
     * Saves the chosen language, then routes like MainActivity: a saved login goes to the PIN
     * screen, anything else to Login. The next screen is created after the save, so BaseActivity
     * already applies the new language to it.
     */
    public void onLanguageSelected(LanguageModel lang) {
        SessionManager sessionManager = new SessionManager(this);
        sessionManager.setLanguage(lang.getCode());

        if (sessionManager.isLoggedIn() && !sessionManager.getMobile().isEmpty()) {
            Intent intent = new Intent(this, PIN_Verify.class);
            intent.putExtra("mobile", sessionManager.getMobile());
            startActivity(intent);
        } else {
            startActivity(new Intent(this, Login.class));
        }
        // Back from the next screen does not return here
        finish();
    }
}
