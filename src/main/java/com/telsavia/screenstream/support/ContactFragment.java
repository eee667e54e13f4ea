package com.telsavia.screenstream.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.talmetec.client.UserProperty;
import com.telsavia.screenstream.BaseActivity;
import com.telsavia.screenstream.R;
import com.telsavia.streamcore.Logger;
import com.zendesk.belvedere.BelvedereCallback;
import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.attachment.AttachmentHelper;
import com.zendesk.sdk.attachment.ImageUploadHelper;
import com.zendesk.sdk.attachment.ZendeskBelvedereProvider;
import com.zendesk.sdk.feedback.ui.AttachmentContainerHost;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.network.Retryable;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.ui.EmailAddressAutoCompleteTextView;
import com.zendesk.sdk.ui.TextWatcherAdapter;
import com.zendesk.sdk.util.NetworkUtils;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.SafeZendeskCallback;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Support ticket form. It sends a request with the entered email, the description, the picked
 * image attachments, an optional logcat file upload, and custom fields and tags taken from the
 * host activity's user properties.
 */
public class ContactFragment extends Fragment {
    private Retryable retryListener;
    private EmailAddressAutoCompleteTextView emailField;

    private EditText descriptionField;

    private ProgressBar progressBar;
    private ViewGroup container;

    private MenuItem doneMenuItem;

    private AttachmentContainerHost attachmentContainer;

    private ImageUploadHelper uploadHelper;

    private SafeZendeskCallback<CreateRequest> createRequestCallback;

    private BelvedereCallback<List<BelvedereResult>> belvedereCallback;

    private AttachmentContainerHost.AttachmentContainerListener attachmentListener;

    private ImageUploadHelper.ImageUploadProgressListener uploadProgressListener;
    private MenuItem attachmentMenuItem;
    private boolean viewCreated;
    private String logcatPath;
    String uploadToken;
    private String twitchUserId;
    private String twitchUsername;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Retryable) {
            retryListener = (Retryable) context;
        }
        // Listeners are built here, before onCreate, so the ImageUploadHelper made in onCreate
        // receives a non-null progress listener.
        createListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // An existing helper is kept with its uploads and only rebound to the new listener.
        if (uploadHelper == null) {
            uploadHelper = new ImageUploadHelper(uploadProgressListener, ZendeskConfig.INSTANCE.provider().uploadProvider());
        } else {
            uploadHelper.setImageUploadProgressListener(uploadProgressListener);
        }

        // The optional "LogCat" argument is a file path; it is uploaded once the view exists.
        if (getArguments() != null) {
            if (getArguments().containsKey("LogCat")) {
                logcatPath = getArguments().getString("LogCat");
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_zendesk, container, false);
        attachmentContainer = (AttachmentContainerHost) view.findViewById(R.id.contact_fragment_attachments);
        attachmentContainer.setState(uploadHelper);
        attachmentContainer.setAttachmentContainerListener(attachmentListener);


        emailField = (EmailAddressAutoCompleteTextView) view.findViewById(R.id.contact_fragment_email);
        emailField.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateSubmitButton();
            }
        });


        descriptionField = (EditText) view.findViewById(R.id.contact_fragment_description);
        descriptionField.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateSubmitButton();
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.contact_fragment_progress);
        this.container = (ViewGroup) view.findViewById(R.id.contact_fragment_container);
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // From here on, updateSubmitButton also requires a valid email.
        viewCreated = true;
        emailField.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        // The menu may be inflated before or after the view, so both callbacks set the button
        // state.
        if (doneMenuItem != null && attachmentMenuItem != null) {
            disableSubmitButton();
            updateAttachmentButton();
        }
        uploadLogcat();
    }

    /**
     * The returned token goes into uploadToken, and submitTicket attaches it. Errors are ignored,
     * so the ticket is then sent without the log. A ticket sent before this upload finishes also
     * carries no log.
     */
    private void uploadLogcat() {
        if (!TextUtils.isEmpty(logcatPath)) {
            File file = new File(logcatPath);
            ZendeskConfig.INSTANCE.provider().uploadProvider().uploadAttachment("logcat.txt", file, "txt/plain",
                    new ZendeskCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            handleUpload((UploadResponse) o);
                        }

                        public void handleUpload(UploadResponse response) {
                            uploadToken = response.getToken();
                        }

                        @Override
                        public void onError(ErrorResponse error) {
                        }
                    });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_contact_zendesk_menu, menu);

        doneMenuItem = menu.findItem(R.id.fragment_contact_zendesk_menu_done);
        attachmentMenuItem = menu.findItem(R.id.fragment_contact_zendesk_attachment);
        updateAttachmentButton();

        // Offline, submit stays disabled; enableSubmitButton checks connectivity again.
        if (!NetworkUtils.isConnected(getActivity())) {
            disableSubmitButton();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateSubmitButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.fragment_contact_zendesk_menu_done:
                submitTicket();
                handled = true;
                break;
            case R.id.fragment_contact_zendesk_attachment:
                ZendeskBelvedereProvider.INSTANCE.getBelvedere(getContext()).showDialog(getChildFragmentManager());
                handled = true;
                break;

            case android.R.id.home:
                getActivity().onBackPressed();
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        retryListener = null;
        releaseCallbacks();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Submit stays off while picked files are processed; handleResults re-evaluates it.
        disableSubmitButton();

        ZendeskBelvedereProvider.INSTANCE
                .getBelvedere(getContext())
                .getFilesFromActivityOnResult(requestCode, resultCode, data, belvedereCallback);
    }

    /**
     * Submit is enabled only when the description is non-empty, every image upload has finished,
     * and, once the view exists, the email is valid. enableSubmitButton additionally requires a
     * connection.
     */
    private void updateSubmitButton() {
        boolean isDescriptionValid = descriptionField != null
                && StringUtils.hasLength(descriptionField.getText().toString());

        boolean isAttachmentsValid = uploadHelper.isImageUploadCompleted();
        boolean isEmailValid = true;

        if (viewCreated && (emailField == null || !emailField.isInputValid())) {
            isEmailValid = false;
        }


        if (isDescriptionValid && isAttachmentsValid && isEmailValid)
        {
            enableSubmitButton();
        } else {
            disableSubmitButton();
        }
    }

    private void updateAttachmentButton() {
        if (isAttachmentAllowed()) {
            enableAttachmentButton();
        } else {
            disableAttachmentButton();
        }

    }

    private void disableAttachmentButton() {
        if (attachmentMenuItem != null) {
            attachmentMenuItem.setEnabled(false);
            if (attachmentMenuItem.getIcon() != null) {
                // Alpha 102 of 255 dims the icon to about 40% to show it is disabled.
                attachmentMenuItem.getIcon().setAlpha(102);
            }
        }
    }

    private boolean isAttachmentAllowed() {
        // Always true, so the attachment button is never disabled.
        return true;
    }

    private void enableAttachmentButton() {
        if (attachmentMenuItem != null) {
            attachmentMenuItem.setEnabled(true);
            attachmentMenuItem.setVisible(true);
            if (attachmentMenuItem.getIcon() != null) {
                attachmentMenuItem.getIcon().setAlpha(255);
            }
        }
    }

    private void submitTicket() {
        // The identity is set before sending so the request goes out under the typed email.
        updateIdentity();

        // The form is locked during the send; TicketCallback.onError unlocks it.
        progressBar.setVisibility(View.VISIBLE);
        descriptionField.setEnabled(false);
        emailField.setEnabled(false);
        disableSubmitButton();
        attachmentContainer.setAttachmentsDeletable(false);

        List<String> uploads = uploadHelper.getUploadTokens();
        // The logcat token is appended to the image tokens only if that upload succeeded.
        if (!TextUtils.isEmpty(uploadToken))
            uploads.add(uploadToken);

        sendRequest(descriptionField.getText().toString(), uploads, createRequestCallback);
    }

    /**
     * A null or empty value adds nothing; the return value tells whether a field was added.
     */
    private boolean addCustomField(String value, long id, ArrayList<CustomField> fields) {
        if (!TextUtils.isEmpty(value)) {
            fields.add(new CustomField(id, value));
            return true;
        }
        return false;
    }


    public void sendRequest(String text, List<String> uploadTokens, final ZendeskCallback<CreateRequest> callback) {
        BaseActivity activity = (BaseActivity) getActivity();
        ArrayList<CustomField> fields = new ArrayList<>();
        boolean twitchAdded = false;
        // Missing properties or non-String values throw here. The exception is logged and only
        // this platform's fields are skipped.
        try {
            twitchUserId = (String) activity.analytics.getUserProperties().get(UserProperty.TWITCH_USER_ID.toString().toLowerCase());
            twitchUsername = (String) activity.analytics.getUserProperties().get(UserProperty.USERNAME.toString().toLowerCase());
            // With ||, the username field is added only when no user ID was added. twitchAdded is
            // true if either was added.
            twitchAdded = addCustomField(twitchUserId, 114102792112L, fields) || addCustomField(twitchUsername, 114102862731L, fields);
        } catch (Exception e) {
            Logger.logException(e);
        }

        boolean youtubeAdded = false;
        String youTubeUserId = null;
        String youTubeUserName = null;
        try {
            youTubeUserId = (String) activity.analytics.getUserProperties().get(UserProperty.YOUTUBE_USER_ID.toString().toLowerCase());
            youTubeUserName = (String) activity.analytics.getUserProperties().get(UserProperty.YOUTUBEUSERNAME.toString().toLowerCase());
            // The order here is reversed: the name is tried first, and the channel ID only when
            // there is no name.
            youtubeAdded = addCustomField(youTubeUserName, 114102862931L, fields) || addCustomField(youTubeUserId, 114102792132L, fields);
        } catch (Exception e) {
            Logger.logException(e);
        }

        final CreateRequest createRequest = new CreateRequest();
        createRequest.setCustomFields(fields);
        HashMap<String, Object> tags = new HashMap<>();
        ArrayList<String> tagsList = new ArrayList<>();
        // Every ticket gets the "Mobile" tag; the platform tags follow only when a field was
        // added.
        tagsList.add("Mobile");//to all

        if (youtubeAdded) {
            tagsList.add("YouTube");
            tags.put("you_tube_name", youTubeUserName);
            tags.put("you_tube channel", youTubeUserId);
        }

        if (twitchAdded) {
            tagsList.add("Twitch");
            tags.put("twitch id ", twitchUserId);
            tags.put("twitch name", twitchUsername);
        }

        createRequest.setTags(tagsList);

        // The map is appended to the description through HashMap.toString, e.g. "{twitch name=abc,
        // twitch id =123}", in no fixed order. With null there is no trailer.
        fillRequest(createRequest, getString(R.string.app_name) + " Issue", text, tags.size() > 0 ? tags.toString() : null);
        if (uploadTokens != null) {
            createRequest.setAttachments(uploadTokens);
        }

        // The caller's callback receives the locally built createRequest, not the object passed
        // back here.
        ZendeskConfig.INSTANCE.provider().requestProvider().createRequest(createRequest, new ZendeskCallback() {
            @Override
            public void onSuccess(Object o) {
                handleRequest((CreateRequest) o);
            }

            public void handleRequest(CreateRequest request) {
                if (callback != null) {
                    callback.onSuccess(createRequest);
                }
            }

            @Override
            public void onError(ErrorResponse error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Layout of the description: the text, a blank line, 30 dashes, a blank line, then infos.
     * Empty infos leaves only the text.
     */
    private void fillRequest(CreateRequest request, String subjectStr, String descriptionStr, String infos) {
        request.setSubject(subjectStr);
        final StringBuilder builder = new StringBuilder(100);
        builder.append(descriptionStr);
        if (!TextUtils.isEmpty(infos)) {
            builder.append("\n\n").append("------------------------------").append("\n").append("\n").append(infos);
        }
        request.setDescription(builder.toString());
    }

    /**
     * Only an anonymous stored identity is replaced, with the typed email. A name is kept only if
     * the stored one had one, and a known Twitch username takes its place.
     */
    private void updateIdentity() {
        Identity identity = ZendeskConfig.INSTANCE.storage().identityStorage().getIdentity();
        String emailStr = emailField.getText().toString();

        if (identity != null && identity instanceof AnonymousIdentity) {
            AnonymousIdentity storedIdentity = (AnonymousIdentity) identity;
            AnonymousIdentity.Builder builder = new AnonymousIdentity.Builder();
            builder.withEmailIdentifier(emailStr);
            if (StringUtils.hasLength(storedIdentity.getName())) {
                // twitchUsername is set in sendRequest, which runs after this. Here it holds the
                // value from an earlier send by this fragment, if there was one.
                builder.withNameIdentifier(TextUtils.isEmpty(twitchUsername) ? storedIdentity.getName() : twitchUsername);
            }
            ZendeskConfig.INSTANCE.setIdentity(builder.build());
        }
    }

    private void disableSubmitButton() {
        if (doneMenuItem != null) {
            doneMenuItem.setEnabled(false);
            if (doneMenuItem.getIcon() != null) {
                doneMenuItem.getIcon().setAlpha(102);
            }
        }

    }

    private void enableSubmitButton() {
        if (NetworkUtils.isConnected(getActivity())) {
            if (doneMenuItem != null) {
                doneMenuItem.setEnabled(true);
                if (doneMenuItem.getIcon() != null) {
                    doneMenuItem.getIcon().setAlpha(255);
                }
            }
        }
    }

    /**
     * The callbacks are cancelled so late results are not delivered into a detached fragment.
     * onAttach creates new ones on reattach.
     */
    private void releaseCallbacks() {
        createRequestCallback.cancel();
        createRequestCallback = null;
        belvedereCallback.cancel();
        belvedereCallback = null;


        if (attachmentContainer != null) {
            attachmentContainer.setAttachmentContainerListener(null);
        }
    }

    private void createListeners() {
        // SafeZendeskCallback is what makes cancel() in releaseCallbacks possible.
        createRequestCallback = SafeZendeskCallback.from(new TicketCallback());

        belvedereCallback = new BelvedereCallback<List<BelvedereResult>>() {
            @Override
            public void success(List<BelvedereResult> results) {
                handleResults(results);
            }

            public void handleResults(List<BelvedereResult> belvedereResults) {
                final SafeMobileSettings settings = ZendeskConfig.INSTANCE.getMobileSettings();
                // Without mobile settings the picked files are dropped. The button is still
                // re-evaluated, because onActivityResult disabled it.
                if (settings != null) {
                    AttachmentHelper.processAndUploadSelectedFiles(belvedereResults, uploadHelper, getActivity(), attachmentContainer, settings);
                }
                updateSubmitButton();
            }
        };

        attachmentListener = new AttachmentContainerHost.AttachmentContainerListener() {
            @Override
            public void attachmentRemoved(File image) {
                uploadHelper.removeImage(image);
            }
        };

        uploadProgressListener = new ImageUploadHelper.ImageUploadProgressListener() {

            @Override
            public void allImagesUploaded(Map<File, UploadResponse> allUploads) {
                updateSubmitButton();
            }

            @Override
            public void imageUploaded(UploadResponse upload, BelvedereResult source) {
                attachmentContainer.setAttachmentUploaded(source.getFile());
            }

            @Override
            public void imageUploadError(ErrorResponse error, BelvedereResult source) {
                AttachmentHelper.showAttachmentTryAgainDialog(getActivity(), source, error, uploadHelper, attachmentContainer);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleanup failures are swallowed so teardown always completes.
        try {
            if (uploadHelper != null) {
                uploadHelper.deleteAllAttachmentsBeforeShutdown();
                uploadHelper.setImageUploadProgressListener(null);
            }
        } catch (Exception e) {
        }
    }

    class TicketCallback extends ZendeskCallback<CreateRequest> {
        @Override
        public void onSuccess(CreateRequest request) {
            handleCreated(request);
        }

        public void handleCreated(CreateRequest request) {
            if (request != null && request.getId() != null) {
                // The new request is recorded with one comment.
                ZendeskConfig.INSTANCE.storage().requestStorage().setCommentCount(request.getId(), 1);
            }
            // A result arriving after the fragment left its activity only updates storage.
            if (!isAdded() || getActivity() == null) {
                return;
            }

            try {
                // The Snackbar is anchored on the parent view because onBackPressed then removes
                // this fragment.
                Snackbar.make((View) ContactFragment.this.getView().getParent(), "Support Ticket Submitted Successfully", Snackbar.LENGTH_LONG).show();
                getActivity().onBackPressed();
            } catch (Exception e) {
            }
        }

        @Override
        public void onError(ErrorResponse error) {
            // This restores the form that submitTicket locked. The icon alpha follows only the
            // description length, while enabling still follows connectivity.
            enableSubmitButton();
            progressBar.setVisibility(View.GONE);
            descriptionField.setEnabled(true);
            emailField.setEnabled(true);

            if (doneMenuItem != null && doneMenuItem.getIcon() != null) {
                doneMenuItem.getIcon().setAlpha(descriptionField.getText().length() == 0 ? 102 : 255);
            }

            // Retry is offered only if the host activity implements Retryable; it resends with the
            // same form contents.
            if (retryListener != null) {
                retryListener.onRetryAvailable(getString(R.string.rate_my_app_dialog_feedback_send_error_toast), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitTicket();
                    }
                });
            }
        }
    }
}
