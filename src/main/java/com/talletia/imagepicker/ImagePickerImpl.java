/*
 * Manages a multi-image selection. It launches the gallery activity after publishing itself
 * through the holder, and loads all images or one album off the main thread from a media
 * repository. It keeps an ordered selection list capped at maxCount. The add and remove methods
 * update each image's isSelected flag and then push the live list to every registered confirm
 * listener. refresh is the last call on an instance: it empties the selection and drops the holder
 * entry, the listeners and the repository.
 */
package com.talletia.imagepicker;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.talletia.ifun.application.App;
import com.talletia.imagepicker.activity.ImagesActivity;
import com.talletia.imagepicker.modal.ImageBucket;
import com.talletia.imagepicker.modal.ImageModal;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerImpl implements ImagePicker {

    /**
     * The cap is checked only when an image is added, so lowering it with setMaxCount does not
     * trim an existing selection.
     */
    private static final int DEFAULT_MAX_COUNT = 9;

    private int maxCount = DEFAULT_MAX_COUNT;

    /**
     * A reused copy returned by getSelectedImages; each call overwrites what an earlier caller
     * received.
     */
    private List<ImageModal> snapshot;
    /**
     * The live ordered selection; it stays null until the first image is added.
     */
    private List<ImageModal> selected;
    private SelectionListener resultListener;
    private List<ConfirmListener> changeListeners;

    private ImageRepository loader;

    public ImagePickerImpl() {
        loader = MediaImageRepository.getInstance();
    }

    //============ ImagePicker ============

    @Override
    public void loadAll(Context context) {
        // The picker is published first, so the holder already returns it by the time the activity
        // runs.
        ImagePickerHolder.setPicker(this);
        Intent intent = new Intent(context, ImagesActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void clearSelection() {
        // Passes the current selection unchanged to the selection listener; the list itself is not
        // emptied here.
        if(resultListener != null) {
            resultListener.onSelectionChanged(selected);
        }
    }

    @Override
    public List<ImageModal> getSelectedImages() {
        if(selected == null) {
            return null;
        }

        // With two images selected, this yields a two-element snapshot; a second call clears and
        // refills the same list object.
        if(snapshot == null) {
            snapshot = new ArrayList<>();
        } else {
            snapshot.clear();
        }

        snapshot.addAll(selected);
        return snapshot;
    }

    @Override
    public int indexOfImage(ImageModal image) {
        // Returns -1 for a null image, for an image that is not selected, or when nothing is
        // selected. The count check also guards against a null list.
        return image != null && getSelectedCount() > 0 ? selected.indexOf(image) : -1;
    }

    @Override
    public int getSelectedCount() {
        return selected == null || selected.isEmpty() ? 0 : selected.size();
    }

    @Override
    public List<ImageBucket> getAlbums() {
        return loader.getAlbums(App.getApplication());
    }


    @Override
    public void loadAlbum(final String albumName, final LoadListener listener) {
        // Repository queries run in doInBackground, off the main thread. Flag updates and delivery
        // run in onPostExecute, on the main thread.
        new AsyncTask<Void, Void, List<ImageModal>>() {

            @Override
            protected List<ImageModal> doInBackground(Void... voids) {
                List<ImageModal> allImages = loader.getImages(App.getApplication());

                // A null list of all images skips the album lookup, and null is delivered to the
                // listener.
                if(allImages == null) {
                    return null;
                }

                List<ImageModal> flow;
                if(albumName != null) {
                    // The loader holds the album list only weakly: getAlbums rescans it if it was
                    // collected, and albums keeps it alive through findAlbum.
                    List<ImageBucket> albums = loader.getAlbums(App.getApplication());
                    ImageBucket bucket = loader.findAlbum(albumName);
                    // An unknown album name gives null rather than an empty list.
                    flow = bucket != null && albums != null ? bucket.getImages() : null;
                } else {
                    flow = allImages;
                }

                return flow;
            }

            @Override
            protected void onPostExecute(List<ImageModal> images) {
                if(images != null) {
                    // Resets every image's isSelected flag from the selection list, so flags left
                    // over from earlier loads are corrected. Runs on the main thread, where the
                    // selection list is changed.
                    for(ImageModal img : images) {
                        // For example, with selection [A] and loaded images [A, B], A is flagged
                        // true and B false.
                        if(selected == null || selected.isEmpty()) {
                            img.isSelected = false;
                        } else if(selected.contains(img)) {
                            img.isSelected = true;
                        } else {
                            img.isSelected = false;
                        }
                    }
                }
                // Delivery happens even when images is null, so the listener must accept null.
                deliverResult(images);
            }

            protected void deliverResult(List<ImageModal> images) {
                listener.onLoaded(images);
            }
        }.execute();
    }

    /**
     * Null listeners are skipped; each listener receives the live selection list, not a copy.
     */
    private void notifyChanged() {
        if(changeListeners != null && !changeListeners.isEmpty()) {
            for (ConfirmListener listener : changeListeners) {
                if(listener != null) {
                    listener.onConfirm(selected);
                }
            }
        }
    }

    /**
     * Removes the image from the selection. It returns true only when the image was present, and
     * in that case clears its flag and notifies listeners. A null list or a null image returns
     * false.
     */
    @Override
    public boolean isSelected(ImageModal image) {
        boolean result = false;
        if(selected == null || image == null) {
            result = false;
        } else {
            result = selected.remove(image);
            if(result) {
                image.isSelected = false;
                notifyChanged();
            }
        }

        return result;
    }

    /**
     * Appends the image to the end of the selection. The false result covers three cases: a null
     * image, an image already selected, or a list that already holds maxCount items.
     */
    @Override
    public boolean deselectImage(ImageModal image) {
        boolean result = false;
        if(image == null) {
            return result;
        }

        if(selected == null) {
            selected = new ArrayList<>();
        }

        // With maxCount 9 and nine images selected, a tenth image is rejected and stays unflagged.
        if(!selected.contains(image) && selected.size() < maxCount) {
            result = selected.add(image);
            if(result) {
                image.isSelected = true;
                notifyChanged();
            }
        }

        return result;
    }

    @Override
    public boolean selectImage(ImageModal image, int index) {
        boolean result = false;
        if(image == null) {
            return result;
        }

        if(selected == null) {
            selected = new ArrayList<>();
        }

        if(!selected.contains(image) && selected.size() < maxCount) {
            // The index must lie between 0 and the current size, or List.add throws
            // IndexOutOfBoundsException before any flag is set.
            selected.add(index, image);
            image.isSelected = true;
            result = true;
            notifyChanged();
        }

        return result;
    }

    /**
     * Empties the selection and notifies listeners with the empty list; the images' own isSelected
     * flags are not reset here.
     */
    @Override
    public void release() {
        if(selected != null) {
            selected.clear();
            notifyChanged();
        }
    }

    @Override
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    public int getMaxCount() {
        return maxCount;
    }

    /**
     * Listeners are appended, so several can be registered; registering the same one twice makes
     * it fire twice per change.
     */
    @Override
    public void setConfirmListener(ConfirmListener listener) {
        if(changeListeners == null) {
            changeListeners = new ArrayList<>();
        }

        if(listener != null) {
            changeListeners.add(listener);
        }
    }

    /**
     * Unregisters the given listener from the confirm list; nothing happens if no listener was
     * ever added.
     */
    @Override
    public void setPreviewListener(ConfirmListener listener) {
        if(changeListeners != null) {
            changeListeners.remove(listener);
        }
    }

    @Override
    public void setSelectionListener(SelectionListener listener) {
        resultListener = listener;
    }

    @Override
    public void refresh() {
        // release runs first, so listeners that are still registered receive the emptied selection
        // before the listener list is dropped.
        release();
        ImagePickerHolder.setPicker(null);
        resultListener = null;
        if(changeListeners != null) {
            changeListeners.clear();
            changeListeners = null;
        }

        if(loader != null) {
            loader.clear();
            loader = null;
        }
    }
}
