/*
 * Shows a preview of a photo or video and publishes it as a post. The photo or video path comes
 * from the fragment arguments or from a chooser result. When the view is created, pasteContent
 * draws the preview, and for a video it also writes a JPEG thumbnail to the cache dir.
 * getSettingForm then loads the user's authorization, points and anonymity time, and refreshView
 * applies them. Publishing is a chain of callbacks: get the upload URL, upload the image or
 * thumbnail, upload the video if there is one, then send the post. uploadEnded notifies the
 * listener when the chain ends or fails.
 */
package fm.finch.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import fm.finch.agentapp.R;
import fm.finch.model.Screen;
import fm.finch.thtclub.MainActivity;
import fm.finch.thtclub.NewPostCameraActivity;
import fm.finch.thtclub.PopupActivity;
import fm.finch.thtclub.VideoActivity;
import fm.finch.utils.PictureUtils;
import fm.finch.utils.ServerUtulities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable view below registers this fragment, so all taps arrive in onClick and are
 * dispatched by view id.
 */
public class NewPostFragment extends Fragment implements View.OnClickListener {

	private static final String LOG = "NewPostFragment";

	/**
	 * Request code for the PopupActivity authorization form; when it returns RESULT_OK,
	 * onActivityResult reloads the settings form.
	 */
	public static final int REQUEST_FOR_AUTHORIZE = 10620;
	/**
	 * Argument key for the photo's rotation in degrees; when it is absent, the value -1 means the
	 * preview is not rotated.
	 */
	public static final String PHOTO_DEGREES = "degrees_of_photo_if_exist";

	/**
	 * Логика фрагмента:
	 * 	При активации, запрашиваем состояние профиля пользователя. 
	 * 	Получаем информацию, используем параметры для показа блока настроек,
	 * 	либо пишем требование авторизоватья.
	 * 	
	 * Жмем "опубликовать", если пользователь не авторизован он получает форму авторизации
	 * 
	 * Если авторизован, получаем урл на закачку картинки, закачиваем
	 * 	- для видео закачиваем миниатюру, затем само видео
	 * 	- закачали, отсылаем параметры поста
	 *  
	 * */
	
	private String mPictureId;
    /**
     * Id from the video upload response; sendPost adds it as "attachment" only when non-null, and
     * only sendVideo sets it.
     */
    private String mVideoId;

	// камера
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 10320;

    /**
     * Screen singleton whose domain is prefixed to every relative URL in getAbsoluteUrl.
     */
    private Screen source;

	private LinearLayout mPopup;
	// верхняя полоса с кнопками
	private LinearLayout mSettingLayout;
	private ImageView btnRetake;
	private ImageView btnSource;

	// центр в котором мы работаем
	private ImageView mImageContent;
	private ImageView btnPlay;
	private EditText mInputPost;

	private FrameLayout mStepLoading;
	private TextView mTextAfterLoading;
	/**
	 * Set by sendPicture once an upload starts; because the instance is retained, onCreateView
	 * reads it to show the loading overlay again on a recreated view.
	 */
	private boolean isFileUploading = false;
	private int mFinalMessage = R.string.message_after_loading;

	//низ с кнопками
	private TextView mTextGoToFeed; // надпись кнопка "перейти в ленту"
    private RelativeLayout mAnnonymContainer;
    private TextView mTextAnonym;
    private ToggleButton mToggleAnnonym;
    private Button mBtnBuyAnonym;
    private RelativeLayout mRemainAnonym;
    private Button mBtnProlong;
    private RelativeLayout mRecomendContainer;
    private ToggleButton mToggleRecomend;
    private TextView mTextRecommend;
    private Button mBtnBuyBall;
    private TextView mTextBallCount;
    private Button mPublish;
    private TextView mTextRemainAnonym; // статус до какого времени остался
    private ProgressBar mProgress;

    /**
     * Relative upload path returned for the "image" request; sendPicture joins it as domain + mUrl
     * + "?sig=" + mSig, for the photo and for the video thumbnail alike.
     */
    private String mUrl; 
	private String mSig; // получаем для картинки
	
	/**
	 * Upload path and signature returned for the "video" request, used only by sendVideo.
	 */
	private String mUrlForVideo;
	private String mSigForVideo;

	// авторизован ли пользователь
	private boolean isAutorize = false;
	// доступно ли преложение рекомендует
	private boolean isAvailableRecommend = false;

	/**
	 * Point balance from the settings form; when recommending is toggled on, the shown balance is
	 * reduced by mFavoritePoints.
	 */
	private int mPoints;
	private int mFavoritePoints;
	/**
	 * Remaining anonymity time; when both mAnonHours and mAnonDays are zero, the buy button is
	 * shown and the anonymity toggle cannot be switched.
	 */
	private int mAnonHours = 0;
	private int mAnonDays = 0;
	
	// имя файла
	private String mFilename;
	// имя файла для миниатюры
	private String mFilenameThumb;
	/**
	 * Chooses the photo path or the video path in preview, chooser, upload and post dispatch.
	 */
	private boolean isPhoto;
	// угол, под которым была отснята фотография, если снята камерой
	// значение градуса
	private int mPhotoDegrees = -1;

	/** интерфейс для слушки */
	public interface onDeleteNewPost{
		/** очистить файлы*/
		void deleteNewPost();
		/** перейти в ленту*/
		void goToFeed();
		/** покозать вьюху закачалось*/
		void startUploading();
		/** показать что все огонб*/
		void successUploaded();
		/** открываем вебвью для покупкой */
		void buyBalls(String address, String heading);
	}
	
	/**
	 * May be null; every call site checks it before notifying.
	 */
	public onDeleteNewPost changeTabListener;
	
	public onDeleteNewPost getChangeTabListener() {
		return changeTabListener;
	}

	public void setChangeTabListener(onDeleteNewPost changeTabListener) {
		this.changeTabListener = changeTabListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps this instance, and so its upload state and received URLs, across configuration
		// changes; onCreate and onCreateView still run for a new activity.
		setRetainInstance(true);
		// getArguments() must be set by the creator, or these reads throw a NullPointerException.
		isPhoto = getArguments().getBoolean("NewPostCameraFragment.isPhoto");
		mFilename = getArguments().getString("NewPostCameraFragment.filename");
		mPhotoDegrees = getArguments().getInt(PHOTO_DEGREES,-1);
        source = Screen.getInstance(getActivity());
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_new_post, container, false);
        
        // A NullPointerException while setting the title, as with no activity attached, is
        // ignored; a ClassCastException is not caught.
        try {
            ((MainActivity)getActivity()).setTitle("НОВЫЙ ПОСТ");
        } catch (NullPointerException e) {
        }
		if(Screen.isDebug) Log.d(LOG, "OnCreateView");
		TextView textFirst = (TextView)v.findViewById(R.id.textView1);
		TextView textThird = (TextView)v.findViewById(R.id.textView3);
		TextView textFifth = (TextView)v.findViewById(R.id.textView5);
		mTextAfterLoading = (TextView)v.findViewById(R.id.textView4);
		
		mTextBallCount = (TextView)v.findViewById(R.id.tvBallCount);
		mTextRecommend  = (TextView)v.findViewById(R.id.tvTextRecomend);
		mTextRemainAnonym  = (TextView)v.findViewById(R.id.tvProlongAnonym);
		mTextAnonym = (TextView)v.findViewById(R.id.tvTextAnonym);
		
		// переход в ленту
		mTextGoToFeed = (TextView)v.findViewById(R.id.textGoToFeed);
		mTextGoToFeed.setOnClickListener(this);
		// низ
		mPublish = (Button)v.findViewById(R.id.publish);
		mPublish.setOnClickListener(this);
		mBtnBuyAnonym = (Button)v.findViewById(R.id.btnBuyAnonym);
		mBtnBuyAnonym.setOnClickListener(this);
		mBtnBuyBall = (Button)v.findViewById(R.id.btnAddBalls);
		mBtnBuyBall.setOnClickListener(this);
		mBtnProlong = (Button)v.findViewById(R.id.btnProlong);
		mBtnProlong.setOnClickListener(this);
		// лоадинг
		mStepLoading = (FrameLayout)v.findViewById(R.id.stepLoading);
		// Restores the loading overlay after recreation if an upload had already begun.
		if(isFileUploading){
			mStepLoading.setVisibility(View.VISIBLE);
		}
		mProgress = (ProgressBar)v.findViewById(R.id.progressBar1);
		// и так вверху
		btnRetake = (ImageView)v.findViewById(R.id.retake);
		btnRetake.setOnClickListener(this);
		btnPlay = (ImageView)v.findViewById(R.id.playButton);
		btnPlay.setOnClickListener(this);
		mPopup = (LinearLayout)v.findViewById(R.id.popup);
		
		mSettingLayout = (LinearLayout)v.findViewById(R.id.settingLayout);
		
		// объединение кнопки-тогла и контейнера, к которуму прилепилось анонимность
		mRemainAnonym = (RelativeLayout)v.findViewById(R.id.prolong_anonym);
		
		// инициализируем кпримретики
		mToggleAnnonym = (ToggleButton)v.findViewById(R.id.annonym);
		mToggleAnnonym.setOnClickListener(this);
		mToggleRecomend = (ToggleButton)v.findViewById(R.id.toggleRecomend);
		mToggleRecomend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Example: mPoints 50 and mFavoritePoints 10 show "40" while checked and "50"
				// while unchecked.
				mTextBallCount.setText(String.valueOf(isChecked?mPoints - mFavoritePoints:mPoints));
			}
		});
		mToggleRecomend.setOnClickListener(this);
		
		mAnnonymContainer = (RelativeLayout)v.findViewById(R.id.annonym_container);
		mAnnonymContainer.setOnClickListener(this);
		mRecomendContainer = (RelativeLayout)v.findViewById(R.id.recomend_container);
		mRecomendContainer.setOnClickListener(this);
		
		btnSource = (ImageView)v.findViewById(R.id.source_red);
		btnSource.setOnClickListener(this);
		// сам контент
		mImageContent = (ImageView)v.findViewById(R.id.videoContainer);
		mInputPost = (EditText)v.findViewById(R.id.input_post);
		mInputPost.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The pencil hint is drawn only while the input is empty; any text removes it.
				if(!mInputPost.getText().toString().equals("")){
					mInputPost.setCompoundDrawables(null, null, null, null);
				}else{
					mInputPost.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.pencil), null,null, null);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		// выставляем шрифты
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "PT_Sans-Narrow-Web-Regular.ttf");
		mTextGoToFeed.setTypeface(font);
		mInputPost.setTypeface(font);
		mPublish.setTypeface(font);
		mBtnBuyAnonym.setTypeface(font);
		mBtnBuyBall.setTypeface(font);
		mBtnProlong.setTypeface(font);
		
		mTextRecommend.setTypeface(font);
		mTextAnonym.setTypeface(font);
		textThird.setTypeface(font);
		textFifth.setTypeface(font);
		mTextBallCount.setTypeface(font);
		mTextRemainAnonym.setTypeface(font);
		mTextAfterLoading.setTypeface(font);
		
		// pasteContent needs mImageContent and btnPlay, which were bound above; getSettingForm is
		// asynchronous, so its refreshView runs after this view is returned.
		pasteContent();
		getSettingForm();
		return v;
	}

	/** запрашиваем данные слоя наатроек, зависит от авторизации пользователя */
	private void getSettingForm(){
		// Asks the server for the settings form; the response alone decides whether the user
		// counts as authorized.
		ServerUtulities.getSettingsForm(new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// Any status other than "ok", in any letter case, leaves the user
					// unauthorized.
					isAutorize = response.getString("status").equalsIgnoreCase("ok");
					Log.d(LOG,"Получили ответ от сервера регистарции: " +response.toString() +" \nАвторизация: " + isAutorize);
					// Returning here also skips refreshView and the super call, so the settings
					// layer stays hidden and publish opens the authorization form.
					if(!isAutorize){
						// не авторизован, настройки не показываем
						return;
					}
					mPoints = response.getInt("points");
					isAvailableRecommend = response.getString("favorite").equalsIgnoreCase("available");
					mFavoritePoints = response.getInt("favoritePoints");
					// аннонимность
					mAnonHours = response.getJSONObject("anonymity").getInt("hours");
					mAnonDays = response.getJSONObject("anonymity").getInt("days");
				} catch (JSONException e) {
					// Fields parsed before the failing key keep their new values, and refreshView
					// still runs with them.
					e.printStackTrace();
                    Log.d("logs", "Ошибка парсинга ответа");
				}
				refreshView();
				super.onSuccess(statusCode, headers, response);
			}
			
			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				super.onFailure(e, errorResponse);
			}
		});
	}
	
	/**
	 * обновляем вью элементы в зависимости от данных
	 * */
	private void refreshView(){
		// the answer may come after the user has left this screen
		if(isAutorize && isAdded()){
			Log.d(LOG,"Обновляем вьюхи");
			mSettingLayout.setVisibility(View.VISIBLE);
			// меняем название кнопки
			mPublish.setText(getActivity().getResources().getString(R.string.publis));
			// состояние баллов
			mTextBallCount.setText(String.valueOf(mPoints));
			
			// если рекомендации доступны, активируем
			if(isAvailableRecommend){
				// рекомендации и анонимность
				mToggleRecomend.setEnabled(true);
				mTextRecommend.setTextColor(getResources().getColor(R.color.font_unpressed));
				// Recomputes the balance against the current toggle state, because the toggle may
				// already be checked when the form reloads.
				mTextBallCount.setText(String.valueOf(mToggleRecomend.isChecked()?mPoints - mFavoritePoints:mPoints));
			}
			
			// анонимность
			if(mAnonDays == 0 && mAnonHours == 0){
				// показываем кнопку купить анонимность
				mRemainAnonym.setVisibility(View.GONE);
				mBtnBuyAnonym.setVisibility(View.VISIBLE);
			}else{
				// показываем сколько осталось активности и кнопка продлить
				// доступно ли кнопка
				mTextAnonym.setTextColor(getResources().getColor(R.color.font_unpressed));
				mToggleAnnonym.setEnabled(true);
				
				mRemainAnonym.setVisibility(View.VISIBLE);
				mBtnBuyAnonym.setVisibility(View.GONE);
				
				// Example: 2 days and 5 hours become the two plural strings joined by a space and
				// put into the anonymus_remain format.
				String days = getResources().getQuantityString(R.plurals.numberOfDays, mAnonDays, mAnonDays);
				String hours = getResources().getQuantityString(R.plurals.numberOfHours, mAnonHours, mAnonHours);
	            
				mTextRemainAnonym.setText(
						String.format(
						getResources().getString(R.string.anonymus_remain),days + " " + hours));
			}
		}
	}
	
	/** получить полный урл 
	 * @param relativeUrl - url endpoint eg: /auth/get
	 * @return absolute url
	 * */
	private String getAbsoluteUrl(String relativeUrl){
		return source.getDomain() + relativeUrl;
	}
	
	private void pasteContent(){
		// For a photo, the file itself is the preview; for a video, a frame is turned into a
		// thumbnail file, which also becomes the uploaded image.
		if(isPhoto){
			Bitmap b = PictureUtils.getScaledDrawable(getActivity(), mFilename);
			
			// -1 marks an unknown rotation, and the bitmap is then shown as decoded.
			if(mPhotoDegrees != -1){
				b = PictureUtils.rotateBitmap(b, mPhotoDegrees);
			}
			
			mImageContent.setImageBitmap(b);
		}else {
			Log.d(LOG,"Работаем с ссылкой на видео: " +mFilename);
			
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(mFilename); 
			// The time is in microseconds, so this takes the sync frame closest to 100 µs, the
			// start of the video.
			Bitmap bitmap = retriever.getFrameAtTime(100,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}

	        Log.d(LOG,"Размер превьюшного файла в байтах: "+bitmap.toString());
	        
            // получили битмап видео теперь его надо закидтаь на серв

            // создаем поток
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            
            // за разу уже сделали миниатюру
            File outputDir = getActivity().getCacheDir();
            Log.d(LOG,"Директория в которую сохраним файл: "+outputDir.getAbsolutePath());
            
            File outputFile = null;
            try {
				// createTempFile gives a unique name per call, so each pasteContent for a video
				// writes a new thumbnail file.
				outputFile = File.createTempFile("thumbImage_", ".jpg", outputDir);
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(LOG,"Ошибка создания файла: " + e.toString());
			}
            Log.d(LOG,"Сам файл: "+outputFile.getAbsolutePath());
            
            // кодируем его в шлепу
            boolean resultCompress = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            Log.d(LOG,"Результат компрессии: " + resultCompress);
            Log.d(LOG,"Получили поток размером: " + bos.size());
            
            // кладем в байты)
            byte[] bitmapdata = bos.toByteArray();
            Log.d(LOG,"Получили массив размером: " + bitmapdata.length);
            
            
            //write the bytes in file
            FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(outputFile);
				fos.write(bitmapdata);
	            fos.close();
			} catch (FileNotFoundException e) {
					Log.d(LOG, "File not found: " + e.getMessage());
			} catch (IOException e) {
					Log.d(LOG, "Error accessing file: " + e.getMessage());
			}
			// getUrlForLoading uploads this path as the post's image when the content is a video.
			mFilenameThumb = outputFile.getAbsolutePath();
			Log.d(LOG,"mFilenamThumb = "+ mFilenameThumb);
            
			// The preview is decoded back from the written file through the same scaling used for
			// photos.
			Bitmap b = PictureUtils.getScaledDrawable(getActivity(), outputFile.getAbsolutePath());
            mImageContent.setImageBitmap(b);
            btnPlay.setVisibility(View.VISIBLE);
		}

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.retake:
				// отправляем в создание снимка
				Intent intent = new Intent(getActivity(),NewPostCameraActivity.class);
				// Started through the activity, so the result goes to the activity's
				// onActivityResult with MainActivity.REQUEST_NEW_POST_CAMERA, not to this
				// fragment.
				getActivity().startActivityForResult(intent, MainActivity.REQUEST_NEW_POST_CAMERA);
			break;
			case R.id.source_red:
				// открываем вьювер
				Intent intentSource = new Intent(Intent.ACTION_GET_CONTENT);
				intentSource.setType(isPhoto?"image/*":"video/*");
				// Started through the fragment, so the picked item returns to this fragment's
				// onActivityResult under CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE.
				startActivityForResult(Intent.createChooser(intentSource, isPhoto?"Выберите фотографию":"Выберите видео"), NewPostFragment.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			break;
			case R.id.playButton:
				Intent intentVideo = new Intent();
				// VideoActivity plays the original video path, not the thumbnail.
				intentVideo.putExtra("videofilename", mFilename);
				intentVideo.setClass(getActivity(), VideoActivity.class); 
				startActivity(intentVideo);
			break;
			case R.id.btnAddBalls:
				if(changeTabListener != null){
					changeTabListener.buyBalls(getAbsoluteUrl("/payment/points"),"Покупка баллов");
				}
			break;
			case R.id.recomend_container:
				if(isAvailableRecommend){
					// Tapping the whole row flips the toggle only when recommending is available,
					// and it refreshes the balance the same way as the toggle's listener.
					mToggleRecomend.setChecked(!mToggleRecomend.isChecked());
					mTextBallCount.setText(String.valueOf(mToggleRecomend.isChecked()?mPoints - mFavoritePoints:mPoints));
				}
			break;
			case R.id.annonym_container:
				// Without remaining anonymity time, the row tap does nothing.
				if(mAnonDays == 0 && mAnonHours == 0 ){
					return;
				}
				mToggleAnnonym.setChecked(!mToggleAnnonym.isChecked());
			break;
			// Prolonging and buying anonymity both open the same payment page.
			case R.id.btnProlong:
			case R.id.btnBuyAnonym:
				if(changeTabListener != null){
					changeTabListener.buyBalls(getAbsoluteUrl("/payment/anonym"),"Анонимность");
				}
			break;
			case R.id.publish:
				// Only authorized users start the upload chain; the listener is told first, so it
				// can show the uploading state before the network calls.
				if(isAutorize){
					// закачка фотки или видео
					if(changeTabListener != null){
						changeTabListener.startUploading();
					}
					getUrlForLoading(true);
				}else{
					String uri = "app://authorize?_url="+getAbsoluteUrl("/auth/tel-auth")+"&_title=Авторизация"; 
					Intent popup = new Intent(getActivity(), PopupActivity.class);
					popup.putExtra(PopupActivity.EXTRA_URI,uri);
					startActivityForResult(popup, NewPostFragment.REQUEST_FOR_AUTHORIZE);
				}
			break;
			case R.id.textGoToFeed:
				if(changeTabListener != null){
					changeTabListener.goToFeed();
				}
			break;
			default:
			break;
		}
	}
	
	/** Начинаем с получение урла на закачку картинки */
	private void getUrlForLoading(final boolean isImage){
		// isImage picks the "image" or "video" upload slot. A photo needs one call. A video needs
		// two: the image call issues the video call, and only the video response uploads the
		// thumbnail.
		AsyncHttpClient ach = new AsyncHttpClient();
		ach.addHeader("X-Native", ServerUtulities.RegDid);
		ach.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		RequestParams params = new RequestParams("type", isImage?"image":"video");
		ach.post(getAbsoluteUrl("/mediahosting/get/upload"),params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.d(LOG,"getUrlForLoading: "+response.toString());
				// Only the first call for a video starts the second one, so the chain cannot loop;
				// the thumbnail upload in the second response then uses the mUrl and mSig stored
				// by this first response.
				if(!isPhoto && isImage){
					getUrlForLoading(false);
				}
				try {
					if(isImage){
						mUrl = response.getString("url");
						mSig = response.getString("sig");
					}else{
						mUrlForVideo = response.getString("url");
						mSigForVideo = response.getString("sig");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Example with a video: the first response (isImage true) stores mUrl and sends
				// nothing; the second (isImage false) stores mUrlForVideo and uploads
				// mFilenameThumb.
				if(isPhoto){
					sendPicture(mFilename);
				}else{
					if(!isImage){
						sendPicture(mFilenameThumb);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				super.onFailure(e, errorResponse);
				
				// Failing to get an upload slot ends the chain through the listener.
				uploadEnded();
				
			}
		});
	}
	
	/**
	 * Handles the image or thumbnail upload; its success continues to the post for a photo, or to
	 * the video upload for a video.
	 */
	private AsyncHttpResponseHandler createHTTPResponseHandler(){
		return new AsyncHttpResponseHandler() {
			@Override
			public void onProgress(int position, int length) {
				super.onProgress(position, length);
			}
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				if(Screen.isDebug)Log.d(LOG,content);
				try {
					// Takes the first id of the "ids" array; sendPost needs it as the post's
					// "image".
					mPictureId  = (String) new JSONObject(content).getJSONArray("ids").get(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(isPhoto){
					sendPost();
				}else{
					sendVideo();
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				
				// A failed image upload ends the chain, and no post or video upload follows.
				uploadEnded();
				
				if(Screen.isDebug)Log.d(LOG,"Ошибка при загрузке файла:\n" + content+" Ошибка: " +error.getMessage());
			}
			@Override
			public void onFinish() {
				super.onFinish();

				if(Screen.isDebug)Log.d(LOG,"Finish uploading picture");
			}
		};
	}
	
	/** The upload chain ends, whether it failed or not: the draft is dropped and the tab shown */
	private void uploadEnded(){
		if(changeTabListener != null){
			changeTabListener.deleteNewPost();
			changeTabListener.successUploaded();
		}
	}
	
	/** отсылаем параметры поста с полученными id */
	private void sendPost(){
		// возмны картинка, отсылаем пост
		if(mPictureId != null){
			
			// Values are read when sending, so edits and toggles made during the uploads are
			// included.
			String text = mInputPost.getText().toString();

			// The flags are sent as the strings "true" and "false" in the form body.
			String anonymity= mToggleAnnonym.isChecked()?"true":"false";
			String favorite = mToggleRecomend.isChecked()?"true":"false";
			String url = getAbsoluteUrl("/userpost/add");
					
			AsyncHttpClient ach = new AsyncHttpClient();
			ach.addHeader("X-Native", ServerUtulities.RegDid);
			ach.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			
			RequestParams params = new RequestParams();
			params.put("text", text);
			params.put("image", mPictureId);
			params.put("anonymity", anonymity);
			params.put("favorite", favorite);
			if(mVideoId != null){
				params.put("attachment", mVideoId);
			}
			ach.post(url,params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String content) {
					Log.d(LOG,"Post topic success: "+ content);
					uploadEnded();
					super.onSuccess(content);
				}
				@Override
				public void onFailure(Throwable e, String content) {
					Log.d(LOG,"Post topic failure: "+content);
					uploadEnded();
					super.onFailure(e, content);
				}
				@Override
				public void onFinish() {
					// Runs after either result, so deleteNewPost is called once more after the
					// call made in uploadEnded.
					if(changeTabListener != null){
						changeTabListener.deleteNewPost();
					}
					super.onFinish();
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful authorization, the form is reloaded so the settings layer and publish
		// label update.
		if(requestCode == NewPostFragment.REQUEST_FOR_AUTHORIZE && resultCode == Activity.RESULT_OK){
			Log.d(LOG,"Вернулись с авторизации");
			getSettingForm();
		}
		
		// A photo also gets its orientation from the content URI, while a video only gets a file
		// path; a new pasteContent redraws either.
		if(requestCode == NewPostFragment.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK){
			if(isPhoto){
                Log.d(LOG,"Вернулись, получили фотку: " +mFilename );
				mFilename = PictureUtils.getImagePath(getActivity(), data.getData());
				mPhotoDegrees = PictureUtils.getOrientation(getActivity(), data.getData());
				Log.d(LOG,"Ориентация у фоточки: "+mPhotoDegrees);
			}else{
				mFilename = PictureUtils.getFilePathFromContentUri(data.getData(), getActivity());
			}
		}
		// Called for every result, including a cancel or the authorization return, so the preview
		// and, for a video, a new thumbnail are produced from the current mFilename.
		pasteContent();
	}
	
	
	/** отправляем видео, нам нужно его прочитать и отослать */
	private void sendVideo(){
		Log.d(LOG,"Send video");

		// The same join as for images, but with the video slot and signature returned by the
		// "video" request.
		String url = getAbsoluteUrl(mUrlForVideo)+"?sig="+mSigForVideo;
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		InputStream stream;
		try {
			stream = new FileInputStream(mFilename);
			// загоняем в параметры
			params.put("file", stream ,"video.mp4");	

			client.addHeader("X-Native", ServerUtulities.RegDid);
			// 5*60*1000 = 300000 ms, five times the one-minute limit used for images.
			client.setTimeout(5*60*1000);
			client.post(url, params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String content) {
					Log.d(LOG,content);
					try {
						// The first "ids" entry becomes the attachment, and sendPost sends the
						// post with both ids.
						mVideoId  = (String) new JSONObject(content).getJSONArray("ids").get(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					sendPost();
					super.onSuccess(content);
				}
				@Override
				public void onProgress(int position, int length) {
					super.onProgress(position, length);
				}
				@Override
				public void onFinish() {
					Log.d(LOG,"Загрузка видео финиш");
					super.onFinish();
				}
				@Override
				public void onFailure(Throwable error, String content) {
					Log.d(LOG,content);
					uploadEnded();
					super.onFailure(error, content);
				}
			});
			
		} catch (FileNotFoundException e) {
			Log.d(LOG,"Exeption in send video");
            e.printStackTrace();
			// An unreadable video file ends the chain just as a failed request does.
			uploadEnded();
		}
	}
	
	/** Отправить файлик по пути*/
	private void sendPicture(String imageFilePath){
		// A missing file ends the upload as the other failures of the chain do.
		InputStream stream;
		try {
			stream = new FileInputStream(imageFilePath);
			sendPicture(stream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			uploadEnded();
		}
	}
	
	/** Отправляем файл по полученному url */
	private void sendPicture(InputStream stream){
		// mImageContent is non-null once onCreateView has run; only then is the uploading flag
		// raised for restoring the overlay.
		if(mImageContent != null){	
			isFileUploading = true;
			
		}
		// mUrl and mSig must already hold the image slot from getUrlForLoading; a video's
		// thumbnail uses the same image slot.
		String url = getAbsoluteUrl(mUrl) + "?sig=" + mSig;

		Log.d(LOG,"Отправляем картинку по такому урл: "+url );
		try {
			Log.d(LOG,"Поток длинной: "+stream.available() );
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		AsyncHttpResponseHandler handler = createHTTPResponseHandler();
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// загоняем в параметры
		params.put("file", stream ,"media.jpg","image/jpeg");	

		client.addHeader("X-Native", ServerUtulities.RegDid);
		// 1*60*1000 = 60000 ms, one minute for the image or thumbnail upload.
		client.setTimeout(1*60*1000);
		client.post(url, params, handler);
	}
}
