/*
 * Lets the signed-in user edit their profile: onCreate fills the form from the stored Usuario,
 * loads states from the server into a spinner, and loads the chosen state's cities into a second
 * spinner. Each async loader clears and later sets one of the LOADED_* flags, and checkLoading
 * hides the shared progress bar only when all seven are set. Saving runs ValidarCampos, builds a
 * new Usuario from the fields and the spinner selections, and posts it to RegisterComplete. On
 * success it stores the returned user and sends a fresh Firebase messaging token to the server. A
 * picked image is kept in mImageUri until the next save.
 */
package br.com.beltebex.project.Activity.Pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class EditarPerfilActivity extends BaseActivity {
    /**
     * Starts true and is changed only by the country listener. It decides whether validation
     * requires a state and a city and whether Salvar reads them from the lists or sends "-".
     */
    Boolean BRAZIL_SELECTED = true;
    private EditText
        tb_email,
        tb_cpf,
        tb_nome,
        tb_cargo,
        tb_empresa,
        tb_telefone,
        tb_site,
        tb_descricao,
        tb_birthday,
        tb_password,
        tb_attribute_1,
        tb_attribute_2,
        tb_attribute_3;

    private Spinner
        tb_cities,
        tb_states,
        tb_countries,
        tb_gender,
        tb_dropbox_1,
        tb_dropbox_2,
        tb_dropbox_3;

    Spinner tb_classificacao;
    List<Team> mListCountries;
    List<Team> mListClassification;
    private List<Team> mListCities;
    private Call<List<Team>> mCitiesCall;
    private List<Team> mListStates;
    private List<Team> mDropbox1;
    private List<Team> mDropbox2;
    private List<Team> mDropbox3;
    /**
     * Created with the field so loadGenders can append to it. It is filled once, from the two
     * ServiceGenerator constants.
     */
    private List<Team> mListGender = new ArrayList<Team>();
    /**
     * Null until onActivityResult accepts a picked image. When it is set, Salvar sends the image
     * as the avatar.
     */
    private Uri mImageUri;
    /**
     * Read from Authentication in onCreate. It supplies the prefilled text and the UF, Cidade and
     * Attribute_n names that the loaders match to select the saved spinner entries.
     */
    Usuario mUsuario;
    LinearLayout
        fieldsetEmail,
        fieldsetCpf,
        fieldsetPassword,
        fieldsetAttr1,
        fieldsetAttr2,
        fieldsetAttr3,
        fieldsetDropbox1,
        fieldsetDropbox2,
        fieldsetDropbox3,
        fieldsetClassification,
        fieldsetGender,
        fieldsetCompany,
        fieldsetRole,
        fieldsetSite,
        fieldsetPhone,
        fieldsetBirthday,
        fieldsetCountry,
        fieldsetState,
        fieldsetCity,
        fieldsetDescription,
        fieldsetQuestion;

    private ImageView iv_perfil;
    /**
     * Together with the flags below, these gate checkLoading. LOADED_CITY starts true, but
     * CarregarStates clears it before any state is selected, so the bar waits for a city request.
     * The three dropbox flags are set only by fetchDynamicDropbox callbacks.
     */
    private boolean LOADED_STATE = false;
    private boolean LOADED_CITY = true;

    boolean LOADED_COUNTRY = false;
    boolean LOADED_CLASSIFICATION = false;
    private boolean LOADED_DROPBOX_1 = false;
    private boolean LOADED_DROPBOX_2 = false;
    private boolean LOADED_DROPBOX_3 = false;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_editar_perfil;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every flag is still false or unset here, so this returns at its first test and never
        // reaches findViewById before the layout is used.
        checkLoading();
        mUsuario = Authentication.getAuthenticated(this);

        // Binds the fieldset containers before any listener or configure touches them. The country
        // listener and configure both change their visibility.
        fieldSetConstructor();
        iv_perfil = findViewById(R.id.iv_perfil);
        tb_email = findViewById(R.id.et_email);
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

        tb_countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // With no country list the name is "", which does not equal "Brazil". In that case
                // the state and city fieldsets are hidden and validation stops requiring them.
                String country_selected = (mListCountries == null || mListCountries.isEmpty()) ? "" : mListCountries.get(position).name;
                if(!country_selected.equals("Brazil")){
                    BRAZIL_SELECTED = false;
                    fieldsetState.setVisibility(View.GONE);
                    fieldsetCity.setVisibility(View.GONE);
                }
                else{
                    BRAZIL_SELECTED = true;
                    fieldsetState.setVisibility(View.VISIBLE);
                    fieldsetCity.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });

        tb_states.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Obter estado selecionado atraves de spinner.
                Team estado = mListStates.get(position);
                // De posse do estado, buscar suas cidades.
                CarregarCities(String.valueOf(estado.id));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });

        tb_dropbox_1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });

        // Prefill comes only from the stored user, not from the server. The spinners are matched
        // separately once their lists arrive.
        tb_email.setText(mUsuario.Email);
        tb_cpf.setText(mUsuario.Cpf);
        tb_nome.setText(mUsuario.Nome);
        tb_cargo.setText(mUsuario.Cargo);
        tb_empresa.setText(mUsuario.Empresa);
        tb_telefone.setText(mUsuario.Telefone);
        tb_site.setText(mUsuario.Site);
        tb_descricao.setText(mUsuario.Descricao);
        tb_attribute_1.setText(mUsuario.Attribute_1);
        tb_attribute_2.setText(mUsuario.Attribute_2);
        tb_attribute_3.setText(mUsuario.Attribute_3);
        // Both calls target iv_perfil. The thumbnail URL is requested first and the full Avatar
        // second, into the same view.
        ImageUtils.LoadImageByUrl(EditarPerfilActivity.this, mUsuario.AvatarThumb, iv_perfil);
        ImageUtils.LoadImageByUrl(EditarPerfilActivity.this, mUsuario.Avatar, iv_perfil);

        findViewById(R.id.bt_editar_foto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setAction below replaces ACTION_VIEW, so the chooser receives a GET_CONTENT
                // request for any image type.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The request code must match the check in onActivityResult.
                startActivityForResult(Intent.createChooser(intent, "Complete action using"), CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        });

        findViewById(R.id.bt_salvar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Salvar();
            }
        });

        // Country and classification only set their flags synchronously. States is the only loader
        // here that goes to the network, and configure runs last to hide the fieldsets this screen
        // does not edit.
        fetchCountries();
        CarregarClassification();
        CarregarStates();
        loadGenders();
        configure();
    }


    void fieldSetConstructor(){
        fieldsetEmail       = findViewById(R.id.fieldset_email);
        fieldsetCpf         = findViewById(R.id.fieldset_cpf);
        fieldsetAttr1       = findViewById(R.id.fieldset_attr1);
        fieldsetAttr2       = findViewById(R.id.fieldset_attr2);
        fieldsetAttr3       = findViewById(R.id.fieldset_attr3);
        fieldsetGender      = findViewById(R.id.fieldset_gender);
        fieldsetClassification   = findViewById(R.id.fieldset_classification);
        fieldsetCompany     = findViewById(R.id.fieldset_company);
        fieldsetRole        = findViewById(R.id.fieldset_role);
        fieldsetSite        = findViewById(R.id.fieldset_site);
        fieldsetPhone       = findViewById(R.id.fieldset_phone);
        fieldsetBirthday    = findViewById(R.id.fieldset_birthday);
        fieldsetCountry     = findViewById(R.id.fieldset_country);
        fieldsetState       = findViewById(R.id.fieldset_state);
        fieldsetCity        = findViewById(R.id.fieldset_city);
        fieldsetQuestion    = findViewById(R.id.fieldset_question);
        fieldsetDescription = findViewById(R.id.fieldset_description);
        fieldsetDropbox1    = findViewById(R.id.fieldset_droppbox_1);
        fieldsetDropbox2    = findViewById(R.id.fieldset_droppbox_2);
        fieldsetDropbox3    = findViewById(R.id.fieldset_droppbox_3);
        fieldsetPassword    = findViewById(R.id.fieldset_password);
    }

    /**
     * Fieldsets not listed, such as company, role, phone, state and city, keep their layout
     * visibility. State and city can still be toggled by the country listener.
     */
    private void configure(){
        fieldsetEmail.setVisibility(View.GONE);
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
     * Does not stop at the first match, so the last equal name wins. For names [A, B, A] and
     * save_data A, selection ends at index 2. When nothing matches, the spinner's selection is
     * left as it was.
     */
    void fillDropbox(List<Team> attributes, Spinner spinner, String save_data){
        for(int i=0; i<attributes.size(); i++){
            if(attributes.get(i).name.equals(save_data)){
                spinner.setSelection(i, true);
            }
        }
    }

    /**
     * Appends to the existing list, so each call would add another male and female pair. onCreate
     * calls it once.
     */
    private void loadGenders() {
        mListGender.add(ServiceGenerator.male);
        mListGender.add(ServiceGenerator.female);
        TeamSpinnerAdapter adapter = new TeamSpinnerAdapter(mListGender, this);
        tb_gender.setAdapter(adapter);
    }

    void fetchCountries() {
        // Only marks countries as loaded. mListCountries is not filled here.
        LOADED_COUNTRY = true;
        checkLoading();
    }

    /**
     * Positions other than 1 to 3 fall through the switch and change no flag.
     */
    void handleDynamicLoaders(int position, Boolean status){
        switch(position){
            case 1:
                LOADED_DROPBOX_1 = status;
                break;
            case 2:
                LOADED_DROPBOX_2 = status;
                break;
            case 3:
                LOADED_DROPBOX_3 = status;
                break;
        }
    }

    /**
     * Stores the list in mDropboxN so positions can be mapped back to entries. It then preselects
     * the entry whose name equals the user's matching Attribute_n.
     */
    void fillDropBox(int dropbox_id, List<Team> attribute){
        TeamSpinnerAdapter spinner_adapter = new TeamSpinnerAdapter(attribute, this);

        switch (dropbox_id){
            case 1:
                tb_dropbox_1.setAdapter(spinner_adapter);
                mDropbox1 = attribute;
                fillDropbox(attribute, tb_dropbox_1, mUsuario.Attribute_1);
                break;
            case 2:
                tb_dropbox_2.setAdapter(spinner_adapter);
                mDropbox2 = attribute;
                fillDropbox(attribute, tb_dropbox_2, mUsuario.Attribute_2);
                break;
            case 3:
                tb_dropbox_3.setAdapter(spinner_adapter);
                mDropbox3 = attribute;
                fillDropbox(attribute, tb_dropbox_3, mUsuario.Attribute_3);
                break;
        }
    }

    /**
     * Toggles the ll_dropbox_n containers, which are separate views from the fieldsetDropboxN rows
     * hidden by configure.
     */
    void handleDropboxVisibility(int position, Boolean status){
        switch(position){
            case 1:
                if(status)
                    findViewById(R.id.ll_dropbox_1).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.ll_dropbox_1).setVisibility(View.GONE);
                break;
            case 2:
                if(status)
                    findViewById(R.id.ll_dropbox_2).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.ll_dropbox_2).setVisibility(View.GONE);
                break;
            case 3:
                if(status)
                    findViewById(R.id.ll_dropbox_3).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.ll_dropbox_3).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress bar and clears the dropbox's flag until the request ends. A parent_id of
     * 0 selects the overload without a parent, so 0 cannot be sent as a real parent id.
     */
    void fetchDynamicDropbox(final int dropbox_id, int parent_id) {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        handleDynamicLoaders(dropbox_id, false);

        Retrofit retrofit = ServiceGenerator.retrofit();
        Usuario_API usuario_api = retrofit.create(Usuario_API.class);

        Call<List<Team>> call;

        if(parent_id != 0)
            call = usuario_api.fetchDynamicDropbox(ServiceGenerator.getHeaders(this), dropbox_id, parent_id);
        else
            call = usuario_api.fetchDynamicDropbox(ServiceGenerator.getHeaders(this), dropbox_id);
        
        call.enqueue(new Callback<List<Team>>() {
            @Override
            public void onResponse(Call<List<Team>> call, Response<List<Team>> response) {
                // A null or empty body hides the row instead of showing an empty spinner.
                if ((response.body() != null) && !response.body().isEmpty()) {
                    handleDropboxVisibility(dropbox_id, true);
                    fillDropBox(dropbox_id, response.body());

                } else {
                    handleDropboxVisibility(dropbox_id, false);
                }
                // Marks the dropbox loaded on both branches and hides the bar directly. That can
                // hide it while other loaders are still pending, whatever checkLoading decides.
                handleDynamicLoaders(dropbox_id, true);
                checkLoading();
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<Team>> call, Throwable t) {
                // A failure leaves the row's visibility unchanged but still marks the dropbox
                // loaded, so checkLoading is not blocked forever.
                handleDynamicLoaders(dropbox_id, true);
                checkLoading();
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

        });
    }

    /**
     * Tests the flags in order and returns at the first false one. The bar is hidden here only
     * when all seven are true; callers that still have requests pending leave it showing.
     */
    final void checkLoading(){
        if(!LOADED_CLASSIFICATION)
            return;
        if(!LOADED_CITY)
            return;
        if(!LOADED_STATE)
            return;
        if(!LOADED_COUNTRY)
            return;
        if(!LOADED_DROPBOX_1)
            return;
        if(!LOADED_DROPBOX_2)
            return;
        if(!LOADED_DROPBOX_3)
            return;
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    private void CarregarClassification() {
        LOADED_CLASSIFICATION = true;
        checkLoading();
    }

    private void CarregarStates() {
        // Clears both state and city, because the state selection below triggers a city fetch that
        // sets LOADED_CITY again.
        LOADED_STATE = false;
        LOADED_CITY = false;

        Retrofit retrofit = ServiceGenerator.retrofit();
        Usuario_API usuario_api = retrofit.create(Usuario_API.class);
        Call<List<Team>> call = usuario_api.getStates(ServiceGenerator.getHeaders(this));

        call.enqueue(new Callback<List<Team>>() {
            @Override
            public void onResponse(Call<List<Team>> call, Response<List<Team>> response) {
                // On an unsuccessful response no adapter is set and mListStates stays unassigned,
                // but the flag is still set so the progress bar is not held.
                if (response.isSuccessful()) {
                    TeamSpinnerAdapter adapter = new TeamSpinnerAdapter(response.body(), EditarPerfilActivity.this);
                    tb_states.setAdapter(adapter);

                    mListStates = response.body();
                    int i=0;
                    for(Team team : mListStates){
                        // Selects the first state whose name equals the saved UF. setSelection
                        // fires the tb_states listener, which loads that state's cities. With no
                        // match, no selection is made here.
                        if(team.name.equals(mUsuario.UF)){
                            tb_states.setSelection(i, true);
                            break;
                        }
                        i++;
                    }
                }
                LOADED_STATE = true;
                checkLoading();
            }

            @Override
            public void onFailure(Call<List<Team>> call, Throwable t) {
                LOADED_STATE = true;
                checkLoading();
            }
        });
    }

    /**
     * Each state selection clears the cities shown, cancels the request still pending and starts a
     * new one, and clears LOADED_CITY until this request completes or fails.
     */
    private void CarregarCities(String id) {
        LOADED_CITY = false;
        // Removing the adapter makes getSelectedItemPosition return -1 until the new list arrives.
        // ValidarCampos treats that as no city chosen, which blocks a save mid-load.
        tb_cities.setAdapter(null);
        mListCities = null;
        if (mCitiesCall != null) mCitiesCall.cancel();
        Retrofit retrofit = ServiceGenerator.retrofit();
        Usuario_API usuario_api = retrofit.create(Usuario_API.class);
        // Keeps the call in mCitiesCall so the next state change can cancel it.
        Call<List<Team>> call = mCitiesCall = usuario_api.getCities(ServiceGenerator.getHeaders(this), id);

        call.enqueue(new Callback<List<Team>>() {
            @Override
            public void onResponse(Call<List<Team>> call, Response<List<Team>> response) {
                if (response.isSuccessful()) {
                    TeamSpinnerAdapter adapter = new TeamSpinnerAdapter(response.body(), EditarPerfilActivity.this);
                    tb_cities.setAdapter(adapter);

                    mListCities = response.body();
                    int i=0;
                    for(Team team : mListCities){
                        // Preselects the saved Cidade. It breaks on the first match, as the state
                        // loop does.
                        if(team.name.equals(mUsuario.Cidade)){
                            tb_cities.setSelection(i, true);
                            break;
                        }
                        i++;
                    }
                }
                LOADED_CITY = true;
                checkLoading();
            }

            @Override
            public void onFailure(Call<List<Team>> call, Throwable t) {
                // A request cancelled by a newer selection must not set LOADED_CITY, because the
                // newer request owns the flag.
                if (call.isCanceled()) return;
                LOADED_CITY = true;
                checkLoading();
            }
        });
    }

    private boolean ValidarCampos() {
        // Runs every check instead of returning early, so all errors show at once.
        boolean ok = true;

        // The CPF is required only while its fieldset is visible. configure hides that fieldset,
        // so this check passes as long as nothing shows the row again.
        if(fieldsetCpf.getVisibility() == View.VISIBLE && tb_cpf.getText().toString().isEmpty()){
            tb_cpf.setError("Informe seu CPF completo.");
            ok = false;
        }
        if(tb_nome.getText().toString().isEmpty()){
            tb_nome.setError("Informe seu nome completo.");
            ok = false;
        }
        // Position -1 means no item is selected. For example, while cities are reloading after a
        // state change, tb_cities is at -1 and the save is refused with a toast.
        if(BRAZIL_SELECTED && (tb_states.getSelectedItemPosition() < 0 || tb_cities.getSelectedItemPosition() < 0)){
            Toast.makeText(this, "Selecione seu estado e sua cidade.", Toast.LENGTH_SHORT).show();
            ok = false;
        }

        return ok;
    }

    private void Salvar() {
        if(!ValidarCampos())
            return;

        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

        // Arguments are positional, so their order must follow the Usuario constructor. The null
        // slots are left unset by this form, and Cidade, UF and Avatar are assigned after
        // construction.
        Usuario usuario = new Usuario(
            tb_cpf.getText().toString(),
            tb_nome.getText().toString(),
            tb_empresa.getText().toString(),
            tb_cargo.getText().toString(),
            tb_telefone.getText().toString(),
            null,
            null,
            tb_site.getText().toString(),
            tb_descricao.getText().toString(),
            null,
            tb_birthday.getText().toString(),
            null,
            tb_attribute_1.getText().toString(),
            tb_attribute_2.getText().toString(),
            tb_attribute_3.getText().toString()
        );

        // ValidarCampos has checked that a state and a city are selected. Without Brazil, both are
        // sent as "-" and the lists are not read.
        if(BRAZIL_SELECTED){
            // The selected position indexes mListCities, which is the same list that backs the
            // tb_cities adapter.
            usuario.Cidade = mListCities.get(tb_cities.getSelectedItemPosition()).name;
        }else{
            usuario.Cidade = "-";
        }

        if(BRAZIL_SELECTED){
            usuario.UF = mListStates.get(tb_states.getSelectedItemPosition()).name;
        }else{
            usuario.UF = "-";
        }

        // Only set when a new image was picked in this session. Otherwise the form sends no new
        // image.
        if(mImageUri != null)
            usuario.Avatar = ImageUtils.ConvertBitmapTo64(mImageUri, this);

        // Uses the retrofit overload that takes Usuario.class, unlike the list loaders, which call
        // it with no argument.
        Retrofit retrofit = ServiceGenerator.retrofit(Usuario.class);
        Usuario_API usuario_api = retrofit.create(Usuario_API.class);
        Call<Usuario> call = usuario_api.RegisterComplete(ServiceGenerator.getHeaders(this), usuario);

        call.enqueue(new Callback<Usuario>() {
            @Override
            public void onResponse(Call<Usuario> call, Response<Usuario> response) {
                if (response.isSuccessful()) {
                    // Runs before setAuthenticated below. updateFireBaseId reads the stored user
                    // synchronously at its start, so it works from the user stored before this
                    // response.
                    updateFireBaseId();
                    Authentication.setAuthenticated(EditarPerfilActivity.this, response.body());
                    Toast.makeText(EditarPerfilActivity.this, "Seus dados foram atualizados!", Toast.LENGTH_SHORT).show();
                } else {
                    ErrorUtils.parseError(response).ShowErrors(EditarPerfilActivity.this);
                }
                // Hidden on success and on an error response alike. onFailure hides it separately.
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<Usuario> call, Throwable t) {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(),"Não foi possivel conectar-se ao servidor \n tente novamente.", Toast.LENGTH_SHORT).show();
            }

        });
    }

    private void updateFireBaseId(){
        // Captured before the token task starts. The token is written into this object, and the
        // whole object is sent to updateFirebaseId.
        final Usuario user = Authentication.getAuthenticated(this);
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed token fetch shows a toast and sends nothing. The profile update
                        // already saved is unaffected.
                        if (!task.isSuccessful()){
                            Toast.makeText(EditarPerfilActivity.this, "Algo deu errado!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String token = task.getResult();
                        user.FirebaseToken = token;

                        Retrofit retrofit = ServiceGenerator.retrofit(Usuario.class);
                        Usuario_API usuario_api = retrofit.create(Usuario_API.class);
                        Call<Usuario> call = usuario_api.updateFirebaseId(ServiceGenerator.getHeaders(EditarPerfilActivity.this.getBaseContext()), user);
                        call.enqueue(new Callback<Usuario>() {
                            @Override
                            public void onResponse(Call<Usuario> call, Response<Usuario> response) {

                                // A non-null body replaces the stored user again. This also
                                // overwrites what Salvar stored moments earlier.
                                if (response.body() != null) {
                                    Authentication.setAuthenticated(EditarPerfilActivity.this, response.body());
                                } else {
                                    APIError error = ErrorUtils.parseError(response);
                                    Toast.makeText(EditarPerfilActivity.this, error.getError(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<Usuario> call, Throwable t) {
                                Toast.makeText(EditarPerfilActivity.this, "Algo deu errado!", Toast.LENGTH_SHORT).show();
                            }

                        });
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Matches the request code passed by the bt_editar_foto chooser. The value returned by
        // CropImage.getActivityResult is not used.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.getActivityResult(intent);
            // Only RESULT_OK keeps the image. A cancelled pick leaves both the preview and
            // mImageUri as they were.
            if (resultCode == RESULT_OK) {
                iv_perfil.setImageURI(intent.getData());
                mImageUri = intent.getData();
            }
        }
    }
}
