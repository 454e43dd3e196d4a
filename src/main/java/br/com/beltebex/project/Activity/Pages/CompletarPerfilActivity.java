/*
 * Collects the rest of a signed-in user's profile and posts it to complete registration, then
 * opens the feed. onCreate binds views and listeners, fills in the name and photo from
 * Authentication.TokenAuthenticated, starts the state request and hides the fieldsets this form
 * leaves out. Choosing a state starts a city request; the newest one is kept in mCitiesCall so the
 * next can cancel it. LOADED_ flags and checkLoading track the progress bar across these
 * callbacks. Saving validates the form, builds a Usuario from the inputs and the selected spinner
 * rows, and on success marks registration complete, sends the Firebase token and clears the back
 * stack into FeedActivity.
 */
package br.com.beltebex.project.Activity.Pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import br.com.beltebex.project.API.Usuario_API;
import br.com.beltebex.project.Adapter.TeamSpinnerAdapter;
import br.com.beltebex.project.Classes.Usuario;
import br.com.beltebex.project.POJO.APIError;
import br.com.beltebex.project.POJO.Authentication;
import br.com.beltebex.project.POJO.Team;
import br.com.beltebex.project.R;
import br.com.beltebex.project.Utils.ErrorUtils;
import br.com.beltebex.project.Utils.ImageUtils;
import br.com.beltebex.project.Utils.ServiceGenerator;
import br.com.beltebex.project.Utils.UsuarioUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each spinner's selected position is used directly as an index into the list held for that
 * spinner, so a spinner's adapter and its list field must always be replaced together.
 */
public class CompletarPerfilActivity extends BaseActivity {
    /**
     * Wrapper layouts whose visibility decides which inputs the form shows; ValidarCampos reads
     * fieldsetCpf's visibility to decide whether a CPF is required.
     */
    LinearLayout fieldsetCpf, fieldsetAttr1, fieldsetAttr2, fieldsetAttr3, fieldsetPassword,
            fieldsetClassification, fieldsetCompany, fieldsetRole, fieldsetSite, fieldsetGender,
            fieldsetPhone, fieldsetBirthday, fieldsetCountry, fieldsetState, fieldsetCity,
            fieldsetQuestion, fieldsetDescription, fieldsetDropbox1, fieldsetDropbox2, fieldsetDropbox3;
    private EditText tb_cpf, tb_nome, tb_cargo, tb_empresa, tb_telefone, tb_site, tb_descricao, tb_birthday, tb_password,
            tb_attribute_1, tb_attribute_2, tb_attribute_3;
    private Spinner tb_cities, tb_states, tb_gender, tb_dropbox_1, tb_dropbox_2, tb_dropbox_3;
    Spinner tb_countries, tb_classificacao;
    private ImageView iv_perfil;

    /**
     * Request code matched in onActivityResult to start the crop step; the photo button starts its
     * chooser with the crop request code instead.
     */
    private static final int SELECT_PICTURE = 55;
    private Uri imageUri;
    /**
     * Lists behind the state, city and dynamic spinners, indexed by spinner position; mListStates
     * and mListCities are read by saveUser to turn a selection into a name.
     */
    private List<Team> mListStates, mListCities, mDropbox1, mDropbox2 , mDropbox3;
    /**
     * Newest city request, kept so fetchCities can cancel it when another state is chosen before
     * it returns.
     */
    private Call<List<Team>> mCitiesCall;
    List<Team> mListCountries, mListClassification;
    /**
     * Starts true, so state and city are required and sent until the country listener picks a
     * country other than "Brazil".
     */
    Boolean BRAZIL_SELECTED = true;

    /**
     * Set to false when a request starts and to true when it ends, by success or failure;
     * checkLoading hides the progress bar only when all seven are true.
     */
    private boolean LOADED_STATE = false,
            LOADED_CITY = false;
    boolean LOADED_COUNTRY = false,
            LOADED_CLASSIFICATION = false;
    private boolean LOADED_DROPBOX_1 = false,
            LOADED_DROPBOX_2 = false,
            LOADED_DROPBOX_3 = false;

    /**
     * loadGenders appends to this list on every call, so a second call would list each gender
     * twice.
     */
    private List<Team> mListGender = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The super call runs first, before any findViewById here.
        super.onCreate(savedInstanceState);

        constructor();
        // Must run before any country selection is delivered, since the country listener set in
        // constructor uses fieldsetState and fieldsetCity, which are assigned here.
        fieldSetConstructor();
        fillData();
        // Runs before configure; the request is asynchronous, so its callback comes after
        // configure has hidden the unused fieldsets.
        fetchStates();
        configure();
    }

    void constructor() {
        iv_perfil = findViewById(R.id.iv_perfil);
        tb_cpf = findViewById(R.id.et_cpf);
        tb_nome = findViewById(R.id.et_nome);
        tb_cargo = findViewById(R.id.et_cargo);
        tb_empresa = findViewById(R.id.et_instituicao);
        tb_telefone = findViewById(R.id.et_telefone);
        tb_site = findViewById(R.id.et_site);
        tb_cities = findViewById(R.id.et_cities);
        tb_states = findViewById(R.id.et_states);
        tb_countries = findViewById(R.id.et_country);
        tb_descricao = findViewById(R.id.et_description);
        tb_classificacao = findViewById(R.id.et_classificacao);
        tb_gender = findViewById(R.id.et_gender);
        tb_birthday = findViewById(R.id.et_birthday);
        tb_password = findViewById(R.id.et_password);
        tb_attribute_1 = findViewById(R.id.et_attribute_1);
        tb_attribute_2 = findViewById(R.id.et_attribute_2);
        tb_attribute_3 = findViewById(R.id.et_attribute_3);

        tb_dropbox_1 = findViewById(R.id.et_dropbox_1);
        tb_dropbox_2 = findViewById(R.id.et_dropbox_2);
        tb_dropbox_3 = findViewById(R.id.et_dropbox_3);

        // Shows state and city only when the chosen country is "Brazil" and sets BRAZIL_SELECTED
        // to match, which in turn decides validation and what saveUser sends for Cidade and UF.
        tb_countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With no country list loaded the name becomes "", which is not "Brazil", so state
                // and city are hidden and no longer required.
                String countrySelected = mListCountries != null && !mListCountries.isEmpty() ? mListCountries.get(position).name : "";

                if (!countrySelected.equals("Brazil")) {
                    BRAZIL_SELECTED = false;
                    fieldsetState.setVisibility(View.GONE);
                    fieldsetCity.setVisibility(View.GONE);
                } else {
                    BRAZIL_SELECTED = true;
                    fieldsetState.setVisibility(View.VISIBLE);
                    fieldsetCity.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        tb_states.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each new state clears the city spinner and requests that state's cities,
                // canceling any city request still pending.
                Team stateSelected = mListStates.get(position);

                fetchCities(String.valueOf(stateSelected.id));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Selecting an item here does nothing yet; the chosen row is not read by saveUser.
        tb_dropbox_1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The chooser is started with the crop request code, the same code that onActivityResult
        // handles as a crop result.
        findViewById(R.id.bt_editar_foto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Complete action using"), CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        });

        findViewById(R.id.bt_salvar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUser();
            }
        });
    }

    void fillData() {
        setActionBarTitle("");

        // Without an authenticated token there is nothing to complete; the return leaves only
        // fillData, and onCreate goes on with fetchStates and configure.
        if (Authentication.TokenAuthenticated == null) {
            finish();
            return;
        }

        // Only a photo value containing "http" is treated as a loadable URL; the mask drawable is
        // shown while it loads and if loading fails.
        if (Authentication.TokenAuthenticated.Photo != null && Authentication.TokenAuthenticated.Photo.contains("http")) {
            Picasso.with(this).load(Authentication.TokenAuthenticated.Photo)
                    .placeholder(R.drawable.mask_edit_image)
                    .error(R.drawable.mask_edit_image)
                    .into(iv_perfil);
        }

        tb_nome.setText(Authentication.TokenAuthenticated.Nome);
    }

    private void loadUserByExternalAPI() {
        Usuario_API api = ServiceGenerator.retrofit().create(Usuario_API.class);
        Call<Usuario> call = api.GetUserByExternalAPI(ServiceGenerator.getHeaders(this));

        call.enqueue(new Callback<Usuario>() {
            @Override
            public void onResponse(Call<Usuario> call, Response<Usuario> response) {
                // A null body, which includes error responses, leaves every field as it was.
                final Usuario usuario = response.body();

                if (usuario == null) {
                    return;
                }

                tb_nome.setText(usuario.Nome);
                tb_cpf.setText(usuario.Cpf);
                tb_empresa.setText(usuario.Empresa);
                tb_cargo.setText(usuario.Cargo);
                tb_telefone.setText(usuario.Telefone);
                tb_attribute_1.setText(usuario.Attribute_1);
                tb_attribute_2.setText(usuario.Attribute_2);
                tb_attribute_3.setText(usuario.Attribute_3);
            }

            @Override
            public void onFailure(Call<Usuario> call, Throwable t) {
                // Only a transport failure shows this message; an error status ends in onResponse
                // with a null body and shows nothing.
                Toast.makeText(CompletarPerfilActivity.this, "Erro na requisição dos dados", Toast.LENGTH_SHORT).show();
            }
        });
    }

    void fieldSetConstructor() {
        fieldsetCpf = findViewById(R.id.fieldset_cpf);
        fieldsetAttr1 = findViewById(R.id.fieldset_attr1);
        fieldsetAttr2 = findViewById(R.id.fieldset_attr2);
        fieldsetAttr3 = findViewById(R.id.fieldset_attr3);

        fieldsetGender = findViewById(R.id.fieldset_gender);
        fieldsetPassword = findViewById(R.id.fieldset_password);
        fieldsetClassification = findViewById(R.id.fieldset_classification);
        fieldsetCompany = findViewById(R.id.fieldset_company);
        fieldsetRole = findViewById(R.id.fieldset_role);
        fieldsetSite = findViewById(R.id.fieldset_site);
        fieldsetPhone = findViewById(R.id.fieldset_phone);
        fieldsetBirthday = findViewById(R.id.fieldset_birthday);
        fieldsetCountry = findViewById(R.id.fieldset_country);
        fieldsetState = findViewById(R.id.fieldset_state);
        fieldsetCity = findViewById(R.id.fieldset_city);
        fieldsetQuestion = findViewById(R.id.fieldset_question);
        fieldsetDescription = findViewById(R.id.fieldset_description);
        fieldsetDropbox1 = findViewById(R.id.fieldset_droppbox_1);
        fieldsetDropbox2 = findViewById(R.id.fieldset_droppbox_2);
        fieldsetDropbox3 = findViewById(R.id.fieldset_droppbox_3);
    }

    private void configure() {
        // Company, role, phone, state and city are not hidden here, so they are the fieldsets left
        // on screen; state and city may still be hidden later by the country listener.
        fieldsetCpf.setVisibility(View.GONE);
        fieldsetPassword.setVisibility(View.GONE);
        fieldsetSite.setVisibility(View.GONE);
        fieldsetBirthday.setVisibility(View.GONE);
        fieldsetCountry.setVisibility(View.GONE);
        fieldsetDescription.setVisibility(View.GONE);
        fieldsetClassification.setVisibility(View.GONE);
        fieldsetGender.setVisibility(View.GONE);
        fieldsetBirthday.setVisibility(View.GONE);
        fieldsetQuestion.setVisibility(View.GONE);
        fieldsetAttr1.setVisibility(View.GONE);
        fieldsetAttr2.setVisibility(View.GONE);
        fieldsetAttr3.setVisibility(View.GONE);
        fieldsetDropbox1.setVisibility(View.GONE);
        fieldsetDropbox2.setVisibility(View.GONE);
        fieldsetDropbox3.setVisibility(View.GONE);
    }

    /**
     * Makes the bar visible first and hides it again only when every loader flag is true, so any
     * flag still false leaves it showing; the callbacks below hide the bar themselves right after
     * calling this.
     */
    final void checkLoading() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        if (!LOADED_CLASSIFICATION) return;
        if (!LOADED_CITY) return;
        if (!LOADED_STATE) return;
        if (!LOADED_COUNTRY) return;
        if (!LOADED_DROPBOX_1) return;
        if (!LOADED_DROPBOX_2) return;
        if (!LOADED_DROPBOX_3) return;

        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    /**
     * Nothing is requested here; the flag is just marked done so it no longer holds back
     * checkLoading.
     */
    private void fetchClassification() {
        LOADED_CLASSIFICATION = true;
        checkLoading();
    }

    private void loadGenders() {
        mListGender.add(ServiceGenerator.male);
        mListGender.add(ServiceGenerator.female);
        TeamSpinnerAdapter adapter = new TeamSpinnerAdapter(mListGender, this);
        tb_gender.setAdapter(adapter);
    }

    /**
     * Like fetchClassification, only marks its flag done; tb_countries gets no adapter from this
     * method.
     */
    void fetchCountries() {
        LOADED_COUNTRY = true;
        checkLoading();
    }

    /**
     * Ids other than 1, 2 and 3 change no flag.
     */
    void handleDynamicLoaders(int dropboxId, Boolean loaded) {
        switch (dropboxId) {
            case 1:
                this.LOADED_DROPBOX_1 = loaded;
                break;
            case 2:
                this.LOADED_DROPBOX_2 = loaded;
                break;
            case 3:
                this.LOADED_DROPBOX_3 = loaded;
                break;
        }
    }

    /**
     * The list is stored next to its adapter so a spinner position maps into it; an id outside 1
     * to 3 leaves every spinner unchanged.
     */
    void fillDropBox(int dropboxId, List<Team> list) {
        TeamSpinnerAdapter adapter = new TeamSpinnerAdapter(list, this);

        switch (dropboxId) {
            case 1:
                tb_dropbox_1.setAdapter(adapter);
                this.mDropbox1 = list;
                break;
            case 2:
                tb_dropbox_2.setAdapter(adapter);
                this.mDropbox2 = list;
                break;
            case 3:
                tb_dropbox_3.setAdapter(adapter);
                this.mDropbox3 = list;
                break;
        }
    }

    /**
     * Toggles the ll_dropbox_ layouts, not the fieldsetDropbox ones that configure hides.
     */
    void handleDropboxVisibility(int dropboxId, Boolean visible) {
        switch (dropboxId) {
            case 1:
                if (visible) {
                    (findViewById(R.id.ll_dropbox_1)).setVisibility(View.VISIBLE);
                } else {
                    (findViewById(R.id.ll_dropbox_1)).setVisibility(View.GONE);
                }

                break;
            case 2:
                if (visible) {
                    (findViewById(R.id.ll_dropbox_2)).setVisibility(View.VISIBLE);
                } else {
                    (findViewById(R.id.ll_dropbox_2)).setVisibility(View.GONE);
                }
                break;
            case 3:
                if (visible) {
                    (findViewById(R.id.ll_dropbox_3)).setVisibility(View.VISIBLE);
                } else {
                    (findViewById(R.id.ll_dropbox_3)).setVisibility(View.GONE);
                }                break;
        }
    }

    /**
     * A dependency of 0 uses the overload without a dependency argument; any other value is sent
     * with the request, e.g. fetchDynamicDropbox(2, 7) requests list 2 for value 7.
     */
    void fetchDynamicDropbox(int dropboxId, int dependency) {
        // The flag is cleared before the request so checkLoading keeps the bar up until this
        // dropbox answers.
        this.handleDynamicLoaders(dropboxId, false);

        Usuario_API api = ServiceGenerator.retrofit().create(Usuario_API.class);
        Call<List<Team>> call;

        if (dependency == 0) {
            call = api.fetchDynamicDropbox(ServiceGenerator.getHeaders(this), dropboxId);
        } else {
            call = api.fetchDynamicDropbox(ServiceGenerator.getHeaders(this), dropboxId, dependency);
        }

        call.enqueue(new Callback<List<Team>>() {
            @Override
            public void onResponse(Call<List<Team>> call, Response<List<Team>> response) {

                // A null body, including an error response, is handled like an empty list: the
                // dropbox is hidden and keeps any older adapter.
                if (response.body() == null || response.body().isEmpty()) {
                    handleDropboxVisibility(dropboxId, false);
                } else {
                    handleDropboxVisibility(dropboxId, true);
                    fillDropBox(dropboxId, response.body());
                }

                // Marked done on every outcome so one failed dropbox does not keep the bar
                // visible.
                handleDynamicLoaders(dropboxId, true);

                checkLoading();
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<Team>> call, Throwable t) {
                handleDynamicLoaders(dropboxId, true);

                checkLoading();
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        });
    }

    private void fetchStates() {
        // Both flags are reset because a new state list leads to a new city request.
        LOADED_STATE = false;
        LOADED_CITY = false;

        Usuario_API api = ServiceGenerator.retrofit().create(Usuario_API.class);
        Call<List<Team>> call = api.getStates(ServiceGenerator.getHeaders(this));
        call.enqueue(new Callback<List<Team>>() {
            @Override
            public void onResponse(Call<List<Team>> call, Response<List<Team>> response) {
                if (response.isSuccessful()) {
                    TeamSpinnerAdapter adapter = new TeamSpinnerAdapter(response.body(), CompletarPerfilActivity.this);
                    tb_states.setAdapter(adapter);
                    mListStates = response.body();
                    // Every entry with an empty name is selected and its cities requested; if
                    // several match, the last one stays selected, and each later fetchCities
                    // cancels the request of the one before.
                    for (int i = 0; i < mListStates.size(); i++) {
                        if (mListStates.get(i).name.equals("")) {
                            tb_states.setSelection(i);
                            fetchCities(String.valueOf(mListStates.get(i).id));
                        }
                    }
                }

                // Set on success and on an unsuccessful response alike; only the state list is
                // affected, the city flag is handled by fetchCities.
                LOADED_STATE = true;
                checkLoading();
                // Hidden here directly too: with no state, no city fetch comes to hide it.
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<Team>> call, Throwable t) {
                // On failure the state spinner keeps no adapter, so a Brazil selection cannot pass
                // ValidarCampos until states are loaded.
                LOADED_STATE = true;
                checkLoading();
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Replaces the city adapter and mListCities with the list for stateId. The cities shown are
     * cleared first, and a newer call cancels the one still pending.
     */
    private void fetchCities(String stateId) {
        // The bar is shown before the spinner is cleared so the user sees that cities are loading.
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

        LOADED_CITY = false;
        // Clearing adapter and list together keeps them consistent; while the request is pending
        // the spinner reports no selection, so ValidarCampos rejects saving with Brazil selected.
        tb_cities.setAdapter(null);
        mListCities = null;
        // Retrofit reports a canceled call through onFailure, which returns early below, so an
        // older response neither fills the spinner nor ends the loading state.
        if (mCitiesCall != null) mCitiesCall.cancel();

        Usuario_API api = ServiceGenerator.retrofit().create(Usuario_API.class);
        // The field is replaced before enqueueing so the next fetchCities cancels this call and
        // not an older one.
        Call<List<Team>> call = mCitiesCall = api.getCities(ServiceGenerator.getHeaders(this), stateId);
        call.enqueue(new Callback<List<Team>>() {
            @Override
            public void onResponse(Call<List<Team>> call, Response<List<Team>> response) {
                if (response.isSuccessful()) {
                    TeamSpinnerAdapter adapter = new TeamSpinnerAdapter(response.body(), CompletarPerfilActivity.this);
                    tb_cities.setAdapter(adapter);
                    mListCities = response.body();
                    // As with states, every city with an empty name is selected and the last match
                    // stays selected.
                    for (int i = 0; i < mListCities.size(); i++) {
                        if (mListCities.get(i).name.equals("")) {
                            tb_cities.setSelection(i);
                        }
                    }
                }

                // On failure or an unsuccessful response, no city is shown.
                LOADED_CITY = true;
                checkLoading();
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<Team>> call, Throwable t) {
                // A call canceled by a newer fetchCities exits here, leaving LOADED_CITY false and
                // the bar visible for the newer request to settle.
                if (call.isCanceled()) return;
                LOADED_CITY = true;
                checkLoading();
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        });
    }

    private void saveUser() {
        // ValidarCampos marks all invalid fields before returning, so the user sees every problem
        // at once.
        if (!ValidarCampos()) return;

        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

        String foto = null;

        // A picked image is sent only when the token has no photo at all; when a photo is already
        // set, foto stays null even if a new image was chosen.
        if (Authentication.TokenAuthenticated.Photo == null && imageUri != null) {
            foto = ImageUtils.ConvertBitmapTo64(this.imageUri, this);
        }

        // Arguments are positional; the three null slots are filled by no input on this form.
        Usuario usuario = new Usuario(tb_cpf.getText().toString(), tb_nome.getText().toString(), tb_empresa.getText().toString(),
                tb_cargo.getText().toString(), tb_telefone.getText().toString(), null, null,
                tb_site.getText().toString(), tb_descricao.getText().toString(), foto, tb_birthday.getText().toString(), null,
                tb_attribute_1.getText().toString(), tb_attribute_2.getText().toString(), tb_attribute_3.getText().toString());

        usuario.Senha = null;
        // ValidarCampos has checked that a state and a city are selected. For countries other
        // than Brazil, "-" is stored instead of a city and a state.
        if (BRAZIL_SELECTED) {
            // Positions come from the spinners and index into the lists kept next to their
            // adapters, e.g. city position 3 sends mListCities.get(3).name; ValidarCampos ensures
            // both positions are at least 0.
            usuario.Cidade = mListCities.get(tb_cities.getSelectedItemPosition()).name;
        } else {
            usuario.Cidade = "-";
        }

        if (BRAZIL_SELECTED) {
            usuario.UF = mListStates.get(tb_states.getSelectedItemPosition()).name;
        } else {
            usuario.UF = "-";
        }

        // getBaseContext is used for the headers because this code runs inside the click listener,
        // not the activity itself.
        Call<Usuario> call = ServiceGenerator.retrofit(Usuario.class).create(Usuario_API.class).RegisterComplete(ServiceGenerator.getHeaders(getBaseContext()), usuario);

        call.enqueue(new Callback<Usuario>() {
            @Override
            public void onResponse(Call<Usuario> call, Response<Usuario> response) {
                if (response.isSuccessful()) {
                    // The flag is set and saved before updateFireBaseId, so the completed state is
                    // stored even if the token update fails.
                    Authentication.TokenAuthenticated.CadastroCompleto = true;
                    UsuarioUtils.setUsuarioAutenticado(getBaseContext(), Authentication.TokenAuthenticated);
                    // updateFireBaseId reads the stored user now, before setAuthenticated on the
                    // next line stores the response body; its own callback later stores the
                    // server's reply again.
                    updateFireBaseId();
                    Authentication.setAuthenticated(CompletarPerfilActivity.this, response.body());

                    Intent i = new Intent(getApplicationContext(), FeedActivity.class);
                    // CLEAR_TOP with NEW_TASK starts the feed as the root so back cannot return to
                    // this form or the login screen.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();

                } else {
                    // Server-side errors are parsed from the error body and shown by APIError; the
                    // form stays open for another try.
                    APIError apiError = ErrorUtils.parseError(response);
                    apiError.ShowErrors(CompletarPerfilActivity.this);
                }

                // Hidden for both branches; on success the activity is already finishing.
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<Usuario> call, Throwable throwable) {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Não foi possivel conectar-se ao servidor \n tente novamente.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateFireBaseId() {
        // The user is captured before the asynchronous token request, so the token is set on that
        // object and not on any later stored copy.
        final Usuario user = Authentication.getAuthenticated(this);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failed token lookup stops here and no update request is sent.
                if (!task.isSuccessful()) {
                    Toast.makeText(CompletarPerfilActivity.this, "Algo deu errado!", Toast.LENGTH_SHORT).show();
                    return;
                }

                user.FirebaseToken = task.getResult();
                Call<Usuario> call = ServiceGenerator.retrofit(Usuario.class).create(Usuario_API.class)
                        .updateFirebaseId(ServiceGenerator.getHeaders(getBaseContext()),
                                user);
                call.enqueue(new Callback<Usuario>() {
                    @Override
                    public void onResponse(Call<Usuario> call, Response<Usuario> response) {
                        // A non-null body replaces the stored user; otherwise the error body is
                        // parsed and its message shown.
                        if (response.body() != null) {
                            Authentication.setAuthenticated(CompletarPerfilActivity.this, response.body());
                        } else {
                            APIError ae = ErrorUtils.parseError(response);
                            Toast.makeText(CompletarPerfilActivity.this, ae.getError(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Usuario> call, Throwable t) {
                        Toast.makeText(CompletarPerfilActivity.this, "Algo deu errado!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private boolean ValidarCampos() {
        boolean result = true;

        String stringCPF = tb_cpf.getText().toString();
        // configure hides fieldsetCpf, so the CPF is required only when something makes that
        // fieldset visible again.
        if (fieldsetCpf.getVisibility() == View.VISIBLE && stringCPF.isEmpty()) {
            result = false;
            tb_cpf.setError("Informe seu CPF completo.");
        }

        String stringNome = tb_nome.getText().toString();
        if (stringNome.isEmpty()) {
            result = false;
            tb_nome.setError("Informe seu nome completo.");
        }

        // A spinner reports -1 when it has no selection, such as while fetchCities has cleared the
        // city adapter or when a list came back empty, so saving is blocked until both have a row.
        if (BRAZIL_SELECTED && (tb_states.getSelectedItemPosition() < 0 || tb_cities.getSelectedItemPosition() < 0)) {
            result = false;
            Toast.makeText(this, "Selecione seu estado e sua cidade.", Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked image is cropped to a requested 1000 by 1000, with a crop no smaller than 200
        // by 200.
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
            CropImage.activity(data.getData())
                    .setRequestedSize(1000, 1000)
                    .setMinCropResultSize(200, 200)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this);
        }

        // This branch also receives the chooser's own result, since the chooser is started with
        // this request code, and then uses the picked image's URI as it is.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                // The URI is kept for saveUser, which converts it to Base64 only when the token
                // has no photo.
                imageUri = data.getData();
                iv_perfil.setImageURI(data.getData());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_completar_perfil;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Leaving with home goes back to login and logs out before finishing; there is no
            // break, so super's result is returned.
            case android.R.id.home:
                startActivity(new Intent(this, LoginActivity.class));
                UsuarioUtils.Logout(this);
                finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
