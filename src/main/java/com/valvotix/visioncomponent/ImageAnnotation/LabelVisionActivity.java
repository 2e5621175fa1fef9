/*
 * Lets the user mark labelled regions on the bitmap left in SquareCropActivity.croppedBitmap and
 * returns per-label counts to the caller. Labels are read from an asset file into one horizontal
 * list, each with a random palette color. Tapping a label sets the frame color, remembers
 * selectedLabel and enables the add button. Adding stores the crop view's current rectangle and
 * cut-out bitmap in annotations, which back a second horizontal list whose remove buttons also
 * drop the matching frame. Submit merges the new label counts with the label and count lists from
 * the starting intent and finishes with RESULT_OK.
 */
package com.valvotix.visioncomponent.ImageAnnotation;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvotix.location.ViewIds;
import com.valvotix.location.LayoutIds;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valvotix.visioncomponent.ImageAnnotation.callback.AnnotationCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class LabelVisionActivity extends Activity {
    /**
     * Annotations in the order they were added; positions match the frames held by cropView, and
     * removal and reset keep the two in step.
     */
    List<AnnotatedRegion> annotations = new ArrayList<>();
    Button addButton;
    CropImageView cropView;
    RecyclerView annotationList;
    RecyclerView labelRecycler;
    TextView errorText;
    /**
     * Lines of the label asset without its header, filled by setupLabelList; the text before the
     * first dash is displayed, while the full line is stored as the annotation label.
     */
    List<String> labels;
    /**
     * Label names and their counts as strings, from the starting intent's label and count extras;
     * returnResult reads both lists by the same index, so they must line up, and each count must
     * parse as an integer.
     */
    List<String> originalLabels;
    List<String> originalCounts;
    ImageView backButton;
    ImageView submitButton;
    ImageView resetButton;
    /**
     * Set by a label tap and cleared when the row at selectedIndex is next bound, so only that
     * bind paints the row filled; later binds draw it in the plain style again.
     */
    private boolean colorPending = false;
    private int selectedIndex;
    String selectedLabel;
    /**
     * Eighteen six-digit RGB hex strings without a leading #, which every use adds before
     * Color.parseColor.
     */
    public static String[] colorPalette = {"e91e63", "f44336", "9c27b0", "673ab7", "3f51b5", "2196f3", "03a9f4", "00bcd4", "009688", "4caf50", "8bc34a", "cddc39", "ffeb3b", "ffc107", "ff9800", "ff5722", "795548", "607d8b"};
    /**
     * Palette color of a label tapped while colorPending is still set.
     */
    int selectedColor;

    /**
     * One generator shared by pickRandomColors across all instances, since it is static.
     */
    private final static Random random = new Random();

    public LabelVisionActivity() {
        new AnnotationCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable error) {
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and later the window draws the status bar itself and paints it black; older
        // versions keep the theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
        }
        setContentView(LayoutIds.activity_labelvision);
        originalLabels = this.getIntent().getStringArrayListExtra("label");
        originalCounts = this.getIntent().getStringArrayListExtra("count");

        cropView = (CropImageView) findViewById(ViewIds.cropImageView);
        submitButton = (ImageView) findViewById(ViewIds.submit);
        resetButton = (ImageView) findViewById(ViewIds.resetCanvas);
        addButton = (Button) findViewById(ViewIds.btn_add);
        // Adding stays disabled until a label is tapped and is disabled again after each add, so
        // each annotation needs a fresh label tap.
        addButton.setEnabled(false);
        getResourceUri(this, com.valvotix.location.DrawableIds.sample);
        annotationList = (RecyclerView) findViewById(ViewIds.rvList);
        labelRecycler = (RecyclerView) findViewById(ViewIds.rvLabel);
        errorText = (TextView) findViewById(ViewIds.rvListError);
        backButton = (ImageView) findViewById(ViewIds.backTomain);

        // The empty-list message starts visible and reset starts disabled, since no annotation
        // exists yet.
        showError();

        labelRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        labelRecycler.setHasFixedSize(true);
        setupLabelList();

        annotationList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        annotationList.setHasFixedSize(true);
        annotationList.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(LabelVisionActivity.this).inflate(LayoutIds.item_label, parent, false);
                LabelViewHolder viewHolder = new LabelViewHolder(v);
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
                LabelViewHolder holder = (LabelViewHolder) viewHolder;
                AnnotatedRegion region = annotations.get(position);
                holder.labelImage.setImageBitmap(region.getBitmap());
                // Only the part before the first dash is shown, so a stored label A-B is displayed
                // as A.
                holder.labelText.setText(region.getLabel().split("-")[0]);
                holder.removeButton.setTag(position);
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is the one captured at bind time; the full refresh rebinds
                        // every row so the remaining buttons capture their new positions, and the
                        // same index is removed from cropView to keep frames matched with
                        // annotations.
                        annotations.remove(position);
                        notifyItemRemoved(position);
                        notifyDataSetChanged();
                        cropView.removeFrame(position);

                        if (annotations.size() < 1) {
                            showError();
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return annotations.size();
            }

            class LabelViewHolder extends RecyclerView.ViewHolder {
                ImageView labelImage;
                TextView labelText;
                ImageView removeButton;

                public LabelViewHolder(View v) {
                    super(v);
                    labelImage = (ImageView) v.findViewById(ViewIds.lblImage);
                    labelText = (TextView) v.findViewById(ViewIds.label);
                    removeButton = (ImageView) v.findViewById(ViewIds.remove);
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAnnotation();
            }
        });
        // The bitmap comes from a static field of SquareCropActivity, so that activity must have
        // set it before this one starts.
        cropView.setImageBitmap(SquareCropActivity.croppedBitmap);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quitting finishes without setting a result, dropping all annotations; CANCEL
                // just closes the dialog.
                new MaterialAlertDialogBuilder(LabelVisionActivity.this).setTitle("Do you want to quit?").setMessage("You will lose all annotation.").setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting needs at least one saved annotation. If the crop frame is visible and
                // holds a frame not yet added, Save adds it first, Skip returns without it, and
                // Cancel stays. A visible frame with nothing pending goes through addAnnotation
                // before returning, and a hidden frame returns at once.
                if (!annotations.isEmpty()) {
                    if (cropView.cropFrameVisible) {
                        if (cropView.hasPendingFrame()) {
                            new MaterialAlertDialogBuilder(LabelVisionActivity.this).setTitle("Alert").setMessage("Do you want save changes before").setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    addAnnotation();
                                    returnResult();
                                }
                            }).setNeutralButton("Skip", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    returnResult();
                                }
                            }).show();
                        } else {
                            addAnnotation();
                            returnResult();
                        }
                    } else {
                        returnResult();
                    }
                } else {
                    Toast.makeText(LabelVisionActivity.this, "No annotation", Toast.LENGTH_SHORT).show();
                }

            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear empties the annotation list and every frame on the crop view, then shows
                // the empty message and disables reset again.
                new MaterialAlertDialogBuilder(LabelVisionActivity.this).setTitle("Do you want to reset?").setMessage("This will remove all annotations.").setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        annotations.clear();
                        annotationList.getAdapter().notifyDataSetChanged();
                        cropView.clearFrames();
                        showError();
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the crop view's current frame rectangle and source Uri under the FrameRect and
        // SourceUri keys.
        outState.putParcelable("FrameRect", cropView.getActualCropRect());
        outState.putParcelable("SourceUri", cropView.getSourceUri());
    }

    private void setupLabelList() {
        // Labels must be loaded before pickRandomColors runs, because it makes one color index per
        // entry of labels.
        labels = readAssetLines("model-export_iod_tflite-medicineData_20200116044912-2020-01-17T05_29_44.137Z_dict.txt");
        final List<Integer> randomColor = new ArrayList<>();
        randomColor.addAll(pickRandomColors(labels.size(), colorPalette.length));
        labelRecycler.setAdapter(new RecyclerView.Adapter() {


            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(LabelVisionActivity.this).inflate(LayoutIds.labelitem, parent, false);
                LabelListViewHolder holder = new LabelListViewHolder(v);
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
                LabelListViewHolder holder = (LabelListViewHolder) viewHolder;
                holder.labelName.setText(labels.get(position).split("-")[0]);
                GradientDrawable white = new GradientDrawable();
                white.setColor(Color.WHITE);
                white.setCornerRadius(50);
                holder.labelName.setTypeface(null, Typeface.NORMAL);
                holder.labelName.setTextColor(Color.parseColor("#6d6e70"));
                // The row just tapped is drawn once with a filled palette background and bold
                // white text. Every other row, and this one on later binds, gets a white pill with
                // text in its palette color. An index inside the palette picks that entry; any
                // other value falls back to a new random entry on every bind.
                if (colorPending && selectedIndex == position) {
                    if (randomColor.get(position) < colorPalette.length) {
                        String colorSelected = colorPalette[randomColor.get(position)];
                        white.setColor(Color.parseColor("#" + colorSelected));
                    } else {
                        String colorSelected = colorPalette[new Random().nextInt(colorPalette.length)];
                        white.setColor(Color.parseColor("#" + colorSelected));
                    }
                    holder.border.setBackground(white);
                    holder.labelName.setTypeface(null, Typeface.BOLD);
                    holder.labelName.setTextColor(Color.WHITE);
                    colorPending = false;
                } else {
                    holder.border.setBackground(white);
                    if (randomColor.get(position) < colorPalette.length) {
                        String colorSelected = colorPalette[randomColor.get(position)];
                        holder.labelName.setTextColor(Color.parseColor("#" + colorSelected));
                    } else {
                        String colorSelected = colorPalette[new Random().nextInt(colorPalette.length)];
                        holder.labelName.setTextColor(Color.parseColor("#" + colorSelected));
                    }

                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addButton.setEnabled(true);
                        // The crop frame takes the label's palette color right away, and
                        // selectedLabel is what the next addAnnotation stores.
                        String clrPicker = colorPalette[randomColor.get(position)];
                        cropView.setFrameColor(Color.parseColor("#" + clrPicker));

                        selectedLabel = labels.get(position);
                        // The first tap marks this row for the filled look at its next bind; a tap
                        // while the mark is still set only records selectedColor and leaves
                        // selectedIndex unchanged.
                        if (!colorPending) {
                            colorPending = true;
                            selectedIndex = position;
                            notifyDataSetChanged();
                        } else {
                            String colorSelectedNew = colorPalette[randomColor.get(position)];
                            selectedColor = Color.parseColor("#" + colorSelectedNew);
                            notifyDataSetChanged();
                        }
                    }
                });
            }


            @Override
            public int getItemCount() {
                return labels.size();
            }

            class LabelListViewHolder extends RecyclerView.ViewHolder {
                RelativeLayout border;
                TextView labelName;

                public LabelListViewHolder(View v) {
                    super(v);
                    border = (RelativeLayout) v.findViewById(ViewIds.cardBorder);
                    labelName = (TextView) v.findViewById(ViewIds.labelname);
                }
            }
        });
    }

    private void returnResult() {
        // The set holds the original labels plus each annotation label, so every name is written
        // once, while the list keeps duplicates for counting. For example, original A with count 2
        // and annotations A, A and B give the lines A-4 and B-1, in the set's order.
        Set<String> labels = new HashSet<>(originalLabels);
        List<String> label = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < annotations.size(); i++) {
            labels.add(annotations.get(i).getLabel());
            label.add((annotations.get(i).getLabel()));
        }
        for (String name : labels) {
            // Labels already in the intent add their old count to the new frequency, and new
            // labels report the frequency alone; an original count that is not a whole number
            // makes parseInt throw.
            if (originalLabels.contains(name)) {
                int index = originalLabels.indexOf(name);
                int data = Integer.parseInt(originalCounts.get(index));
                int newCount = Collections.frequency(label, name);
                int totalCount = data + newCount;
                stringBuilder.append(name + "-" + String.valueOf(totalCount) + "\n");
            } else {
                int freq = Collections.frequency(label, name);
                stringBuilder.append(name + "-" + String.valueOf(freq) + "\n");
            }
        }

        Intent intent = new Intent();
        // The result carries one name-count line per label, each ending in a newline, plus the
        // original count list as received.
        intent.putExtra("label", stringBuilder.toString())
                .putStringArrayListExtra("count", (ArrayList<String>) originalCounts);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    /**
     * Disables add until the next label tap, then reads cropView.getData, which must hold the
     * frame Rect at index 0 and the cut-out Bitmap at index 1; with null or empty data nothing is
     * added.
     */
    private void addAnnotation() {
        addButton.setEnabled(false);
        List<Object> data = cropView.getData();
        if (data != null && data.size() > 0) {
            Rect cropRect = (Rect) data.get(0);
            // Coordinates are scaled by the mean of the view's height and width. An 800 by 600
            // view gives 700, so a frame with left 70, top 140, right 350 and bottom 420 becomes
            // 0.1, 0.2, 0.5 and 0.6.
            int targetDimension = (cropView.getHeight() + cropView.getWidth()) / 2;
            double x1 = cropRect.left / (double) targetDimension;
            double y1 = cropRect.top / (double) targetDimension;
            double x2 = cropRect.right / (double) targetDimension;
            double y2 = cropRect.bottom / (double) targetDimension;

            AnnotatedRegion newRegion = new AnnotatedRegion();
            newRegion.setLabel(selectedLabel);
            newRegion.setBitmap((Bitmap) data.get(1));
            // Corners go top-left, top-right, bottom-right and bottom-left, as x,y pairs joined by
            // commas.
            newRegion.setCoordinates(x1 + "," + y1 + "," + x2 + "," + y1 + "," + x2 + "," + y2 + "," + x1 + "," + y2);

            annotations.add(newRegion);
            annotationList.getAdapter().notifyDataSetChanged();
            // Rebinding the label list redraws the tapped row in the plain style now that the
            // selection has been used.
            labelRecycler.getAdapter().notifyDataSetChanged();

            if (annotations.size() > 0) {
                hideError();
            }
        }
    }


    /**
     * Shown while there are no annotations, with reset disabled since there is nothing to clear.
     */
    public void showError() {
        errorText.setVisibility(View.VISIBLE);
        resetButton.setEnabled(false);
    }

    public void hideError() {
        errorText.setVisibility(View.INVISIBLE);
        resetButton.setEnabled(true);
    }


    class AnnotatedRegion {
        String label;
        Bitmap bitmap;

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setCoordinates(String valueOf) {
        }
    }

    public static Uri getResourceUri(Context c, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + c.getResources().getResourcePackageName(resId)
                + '/' + c.getResources().getResourceTypeName(resId) + '/' + c.getResources().getResourceEntryName(resId));
    }

    /**
     * Reads the whole asset in a single read sized by available(), decodes it with the platform
     * default charset and splits it on newlines; read errors are caught and ignored.
     */
    public List<String> readAssetLines(String fileName) {
        String json = "";
        try {
            InputStream is = getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer);
        } catch (IOException ex) {
        }
        String[] values = json.split("\n");
        List<String> strings = new ArrayList<>(Arrays.asList(values));
        // the first line is a header, not a label
        strings.remove(0);
        return strings;

    }

    /**
     * The loop runs over labels.size() and draws each index from colorPalette.length, so labels
     * must already be set; indexes can repeat, so two labels may share a color.
     */
    public List<Integer> pickRandomColors(int length, int max) {
        List<Integer> assignedColorIndexes = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            int nextInt;

            nextInt = random.nextInt(colorPalette.length);
            assignedColorIndexes.add(nextInt);
        }
        return assignedColorIndexes;
    }
}
