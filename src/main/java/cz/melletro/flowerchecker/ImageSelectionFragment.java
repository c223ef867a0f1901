/*
 * Lets the user pick up to maxSelection images and passes their file paths to the host activity.
 * Candidates are the seven newest gallery images, a camera capture, picker results and any URIs
 * given through setPreselected. The images list is shared with ImageAdapter. Its grid shows a
 * camera tile first, a picker tile last and the images in between. Each selection change goes
 * through updateSelectedCount, which enables the confirm button only for counts from 1 to
 * maxSelection. The host activity must implement OnImagesConfirmedListener.
 */
package cz.melletro.flowerchecker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ImageSelectionFragment extends Fragment implements Titled {
  private GridView imageGrid;
  private File cameraFile;
  private View rootView;
  private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
  /**
   * ImageAdapter holds this same list by reference, so additions appear after refreshGrid. New
   * captures and picks go to index 0.
   */
  private List<SelectableImage> images = new ArrayList<>();
  /**
   * Running count of selected images. It must move in step with each SelectableImage's selected
   * flag.
   */
  private int selectedCount = 0;
  private List<Uri> preselectedUris;
  /**
   * Defaults to 1 and is replaced in onCreateView by the "selectMaximum" argument.
   */
  private int maxSelection = 1;

  /**
   * Adds the change and returns the new count. With a maximum of 3, counts 1 to 3 enable confirm,
   * while 0 or 4 disable it.
   */
  private int updateSelectedCount(int change) {
    selectedCount += change;
    Button confirmButton = rootView.findViewById(R.id.imagesConfirmButton);
    if (selectedCount <= 0 || selectedCount > maxSelection) {
      confirmButton.setEnabled(false);
    } else {
      confirmButton.setEnabled(true);
    }
    return selectedCount;
  }

  private void addImage(Uri imageUri) {
    // A given URI is inserted first and already selected, without checking the limit. The count
    // can therefore pass maxSelection, which disables confirm until the user deselects something.
    if (imageUri != null) { // User selected the image
      images.add(0, new SelectableImage(imageUri, true));
      updateSelectedCount(1);
    } else {
      // Read the photo and save in into gallery
      try {
        File file = AppUtils.createImageFile(getContext());
        boolean saved = AppUtils.saveBitmapFromUri(getContext(), imageUri, file);
        if (saved) {
          AppUtils.scanMediaFile(getContext(), file);

          SelectableImage image = new SelectableImage(Uri.fromFile(file), true);
          image.setThumbnail(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file.getPath()), 512, 384));
          images.add(0, image);
          updateSelectedCount(1);
        }
      } catch (IOException e) {
        Toast.makeText(getContext(), R.string.file_error, Toast.LENGTH_LONG).show();
        crashlytics.recordException(e);
      }
    }
  }

  /**
   * Rebuilds the list from scratch on every view creation. It restores saved selections only for
   * images that are again among the seven newest, and adds preselected URIs last.
   */
  private void loadRecentImages(Bundle savedInstanceState) {
    images.clear();
    selectedCount = 0;
    List<String> selection = null;
    if (savedInstanceState != null && savedInstanceState.containsKey("selected")) {
      selection = savedInstanceState.getStringArrayList("selected");
    }
    Cursor imagesCursor = null;
    String[] projection = {android.provider.MediaStore.Images.Media._ID};
    // Android 11 and later take the limit and sort through query-argument bundles. Older versions
    // append "LIMIT 7" to the sort-order string.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Bundle queryArgs = new Bundle();
      queryArgs.putInt(ContentResolver.QUERY_ARG_SQL_LIMIT, 7); // Only show this limited amount of images
      queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.Media.DATE_ADDED});
      queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
      imagesCursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, queryArgs, null);
    } else {
      String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC LIMIT " + 7; // Only show this limited amount of images
      imagesCursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
    }
    if (imagesCursor != null) {
      int dataColumnIndex = imagesCursor.getColumnIndex(projection[0]);
      while (imagesCursor.moveToNext()) {
        Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imagesCursor.getInt(dataColumnIndex));
        SelectableImage selectableImage = new SelectableImage(uri);
        images.add(selectableImage);
        // Restored selections leave room for the preselected ones. With a maximum of 3 and one
        // preselected URI, at most 2 saved selections are restored, and the preselected one makes
        // 3.
        if (selection != null && selection.contains(uri.toString()) && (selectedCount + (preselectedUris != null ? preselectedUris.size() : 0)) < maxSelection) {
          selectableImage.select();
          updateSelectedCount(1);
        }
      }
      imagesCursor.close();
    }

    // Each preselected URI is inserted at index 0, so the group ends up in front of the recent
    // images in reverse order.
    if (preselectedUris != null) {
      for (Uri uri : preselectedUris) {
        addImage(uri);
      }
    }
  }

  /**
   * Does nothing when the device has no camera.
   */
  private void launchCamera() {
    // Check for camera on user device
    if (!getContext().getPackageManager().hasSystemFeature(
        PackageManager.FEATURE_CAMERA_ANY)) {
      return;
    }
    try {
      // Kept in a field so the request-code-1 branch of onActivityResult can read the captured
      // photo.
      cameraFile = AppUtils.createImageFile(getContext());
      Uri photoUri;
      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      photoUri = FileProvider.getUriForFile(getContext(),
          "cz.melletro.flowerchecker.fileprovider", cameraFile);
      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
      // The write grant is passed differently by API level. From Lollipop the intent flag is
      // enough, Jelly Bean also needs the URI in ClipData for the flag to apply, and older
      // versions grant each matching camera app directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        takePictureIntent.setClipData(ClipData.newUri(getContext().getContentResolver(), "A photo", photoUri));
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      } else {
        List<ResolveInfo> resInfoList =
            getContext().getPackageManager()
                .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
          String packageName = resolveInfo.activityInfo.packageName;
          getContext().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
      }
      // The camera is started only if some app can handle the intent; otherwise nothing happens.
      if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
        startActivityForResult(takePictureIntent, 1);
      }
    } catch (IOException e) {
      Toast.makeText(getContext(), R.string.file_error, Toast.LENGTH_LONG).show();
      crashlytics.recordException(e);
    }
  }

  /**
   * The maximum travels in the arguments, where getTitle and onCreateView read it.
   */
  public static ImageSelectionFragment newInstance(int selectMaximum) {

    ImageSelectionFragment fragment = new ImageSelectionFragment();
    Bundle args = new Bundle();
    args.putInt("selectMaximum", selectMaximum);
    fragment.setArguments(args);
    return fragment;
  }

  private void refreshGrid() {
    // Redraws the visible cells from the shared list. New items show up because getCount reads the
    // list size each time.
    imageGrid.invalidateViews();
  }

  @Override
  public int getTitle() {
    Bundle args = getArguments();
    int selectMaximum = args.getInt("selectMaximum");
    // A maximum above 1 uses the new-request title, and 1 or less uses the extra-photo title.
    if (selectMaximum > 1) {
      return R.string.menu_new_request;
    } else {
      return R.string.menu_extra_photo;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1 is the camera and 2 is the picker. The captured photo is registered with the
    // media scanner and added at the front, selected, with a 512x384 thumbnail.
    if (resultCode == Activity.RESULT_OK && requestCode == 1 && cameraFile != null) {
      AppUtils.scanMediaFile(getContext(), cameraFile);

      SelectableImage image = new SelectableImage(Uri.fromFile(cameraFile), true);
      image.setThumbnail(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(cameraFile.getPath()), 512, 384));
      images.add(0, image);
      updateSelectedCount(1);
      refreshGrid();
    } else if (resultCode == Activity.RESULT_OK && requestCode == 2) {
      // Multiple picks arrive as ClipData on API 18 and later; a single pick arrives in getData.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && data.getClipData() != null) {
        ClipData clipData = data.getClipData();
        for (int i = 0; i < clipData.getItemCount(); i++) {
          addImage(clipData.getItemAt(i).getUri());
        }
      } else if (data.getData() != null) {
        addImage(data.getData());
      }
      refreshGrid();
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_image_selection, container, false);
    imageGrid = rootView.findViewById(R.id.imageSelectionGrid);
    // The adapter also serves as the grid's item-click listener, so tile positions are handled in
    // one class.
    final ImageAdapter imageAdapter = new ImageAdapter(inflater, images);
    imageGrid.setAdapter(imageAdapter);
    imageGrid.setOnItemClickListener(imageAdapter);

    rootView.findViewById(R.id.imagesConfirmButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Paths are collected in list order, so the newest additions come first.
        List<String> selectedImages = new LinkedList<>();
        for (SelectableImage image : images) {
          if (image.isSelected()) {
            selectedImages.add(image.getFilePath(getContext()));
          }
        }
        ((OnImagesConfirmedListener) getActivity()).onImagesConfirmed(selectedImages);
      }
    });

    // The maximum must be read before loadRecentImages, which uses it to limit restored
    // selections.
    if (getArguments() != null) {
      maxSelection = getArguments().getInt("selectMaximum");
    }
    loadRecentImages(savedInstanceState);

    // A single-image request uses its own text. Otherwise the maximum is formatted into the plural
    // string.
    String infoText = maxSelection == 1 ? getResources().getText(R.string.select_photos_one).toString() : String.format(getResources().getText(R.string.select_photos).toString(), maxSelection);
    ((TextView) rootView.findViewById(R.id.infoText)).setText(infoText);

    return rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the selected URIs as strings. loadRecentImages reselects only those that again appear
    // among the recent images.
    if (images != null) {
      ArrayList<String> active = new ArrayList<>();
      for (SelectableImage image : images) {
        if (image.isSelected()) {
          active.add(image.getUri().toString());
        }
      }
      outState.putStringArrayList("selected", active);
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * Must be called before the view is created, because loadRecentImages reads the list there.
   */
  public void setPreselected(List<Uri> preselected) {
    this.preselectedUris = preselected;
  }

  public interface OnImagesConfirmedListener {
    void onImagesConfirmed(List<String> imagePaths);
  }

  private class SelectableImage {
    private Uri uri;
    private boolean selected = false;
    private Bitmap thumbnail;

    public SelectableImage(Uri uri, boolean preselected) {
      this.uri = uri;
      this.selected = preselected;
    }

    public SelectableImage(Uri uri) {
      this.uri = uri;
    }

    public Bitmap getThumbnail() {
      return thumbnail;
    }

    public String getFilePath(Context context) {
      Uri uri = getUri();
      if (uri.toString().startsWith("file://")) {
        return uri.toString().substring(7); // Remove the protocol and just return the path to file
      } else {
        return AppUtils.getRealPathFromUri(context, uri);
      }
    }

    public Uri getUri() {
      return uri;
    }

    public boolean isSelected() {
      return selected;
    }

    public void select() {
      selected = true;
    }

    public void setThumbnail(Bitmap thumbnail) {
      this.thumbnail = thumbnail;
    }

    public void deselect() {
      selected = false;
    }
  }

  /**
   * Position 0 is the camera tile and the last position is the picker tile. Position p in between
   * shows images.get(p - 1).
   */
  private class ImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private final LayoutInflater inflater;
    private List<SelectableImage> images;

    ImageAdapter(LayoutInflater inflater, List<SelectableImage> images) {
      this.inflater = inflater;
      this.images = images;
    }

    @Override
    public int getCount() {
      // With 3 images there are 5 cells. With 10 images the grid is capped at 9 cells, so only the
      // first seven images show and position 8 is the picker.
      return Math.min(9, images.size() + 2); // Take + 2 buttons but not more than 9
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      if (convertView == null) {
        // A new cell is inflated only when there is no recycled view. Every branch below resets
        // the state of a recycled view.
        v = inflater.inflate(R.layout.item_image, null);
      }
      ImageView imageView = v.findViewById(R.id.imageView);

      ImageView zoomIn = v.findViewById(R.id.zoomIn);

      com.nostra13.universalimageloader.core.assist.ImageSize size = new com.nostra13.universalimageloader.core.assist.ImageSize(400, 400);
      // The action tiles get padding, no zoom icon and a hidden overlay, so a recycled image cell
      // shows no selection state here.
      if (position == 0 || position == getCount() - 1) { // The button
        if (position == 0) {
          imageView.setImageResource(R.drawable.ic_add_a_photo);
        } else {
          imageView.setImageResource(R.drawable.ic_photo_library);
        }
        imageView.setPadding(70, 70, 70, 70);
        zoomIn.setVisibility(View.GONE);
        v.findViewById(R.id.overlay).setVisibility(View.INVISIBLE);
      } else if (position < 9) { // The image
        final SelectableImage image = images.get(position - 1);
        imageView.setPadding(0, 0, 0, 0);
        zoomIn.setVisibility(View.VISIBLE);
        // Images with a URI load by file path through the image loader at 400x400. The stored
        // thumbnail is used only when no URI is set.
        if (image.getUri() != null) {
          com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(AppUtils.toImageUrl(image.getFilePath(getContext())), imageView, size);
        } else if (image.getThumbnail() != null) {
          imageView.setImageBitmap(image.getThumbnail());
        }
        if (image.isSelected()) {
          v.findViewById(R.id.overlay).setVisibility(View.VISIBLE);
        } else {
          v.findViewById(R.id.overlay).setVisibility(View.INVISIBLE);
        }
        // The zoom icon opens a full preview of this image's file instead of toggling its
        // selection.
        zoomIn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AppUtils.showImagePreview(image.getFilePath(getContext()), rootView);
          }
        });
      }
      return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Click positions follow the same layout as getView.
      if (position == 0) { // Take photo
        launchCamera();
      } else if (position == getCount() - 1) { // Select photo
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, 2);
      } else if (position < 9) { // Image itself
        SelectableImage selectableImage = images.get(position - 1);
        View overlay = view.findViewById(R.id.overlay);
        if (selectableImage.isSelected()) {
          selectableImage.deselect();
          updateSelectedCount(-1);
          overlay.setVisibility(View.INVISIBLE);
        } else if (selectedCount < maxSelection) { // Only selecting if possible
          selectableImage.select();
          updateSelectedCount(1);
          overlay.setVisibility(View.VISIBLE);
        }
      }
    }
  }
}
