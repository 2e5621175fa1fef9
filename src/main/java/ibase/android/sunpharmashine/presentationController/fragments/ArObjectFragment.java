/*
 * Hosts a Sceneform ArFragment that places a 3D model on tapped AR planes. onCreateView checks
 * ARCore and Sceneform support and picks the error, notice or AR layout. onStart builds a
 * ModelRenderable from a file under the app data directory and installs the plane-tap listener
 * that anchors scaled TransformableNodes. The host activity must implement ArHost, because
 * onAttach casts to it. loadModel runs only once the fragment is both resumed and visible, and the
 * buttons and menu reset the scene, delete the last tapped node, lock or finish.
 */
package ibase.android.sunpharmashine.presentationController.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.ux.ArFragment;
import com.google.ar.sceneform.ux.TransformableNode;

import ibase.android.sunpharmashine.R;
import ibase.android.sunpharmashine.arcore.ArObject;
import ibase.android.sunpharmashine.presentationController.ArPresenter;
import timber.log.Timber;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArObjectFragment extends Fragment implements View.OnClickListener {

    /**
     * Supplies the model path read in onCreateView and the file name used by loadModel.
     */
    ArPresenter controller;
    private String modelPath;
    /**
     * Set asynchronously when a renderable build completes; plane taps are ignored while it is
     * still null.
     */
    ModelRenderable renderable;
    ArFragment arFragment;
    /**
     * File URI built in onStart and used for every model placed by a tap.
     */
    private Uri selectedUri;
    /**
     * anchorNode is the most recently created anchor; selectedAnchorNode takes its value whenever
     * a placed model is tapped.
     */
    private AnchorNode anchorNode, selectedAnchorNode;

    private Button refreshButton, deleteButton;
    /**
     * Node from the last tap on a placed model; the delete button removes it.
     */
    private Node tappedNode;

    /**
     * isResumed is true between onResume and onStop, and isVisibleToUser follows
     * setUserVisibleHint; loadModel needs both.
     */
    private boolean isResumed;
    private boolean isVisibleToUser;
    private Group contentGroup;
    private TextView errorText;



    private ArHost host;
    private Menu menu;
    /**
     * Starts true; toggleLock flips it after each lock-menu press.
     */
    private boolean locked = true;

    /**
     * In this class it is only read for logging in onStart.
     */
    ArrayList<ArObject> objects = new ArrayList<>();


    public ArObjectFragment(ArPresenter controller) {
        this.controller = controller;
    }
    /**
     * Throws StringIndexOutOfBoundsException if the file name has fewer than four characters; for
     * example "model.sfb" becomes "model".
     */
    private void loadModel() {
        // Model name without its four-character file extension
        host.openModel(controller.getFileName().substring(0, controller.getFileName().length() - 4));
    }
    /**
     * Copies the scene's children first, because setParent(null) removes nodes from the live child
     * list during the loop. Anchor nodes without an anchor stay in the scene.
     */
    private void clearAnchors() {
        List<Node> childNodeList = new ArrayList<>(arFragment.getArSceneView().getScene().getChildren());
        for (Node node : childNodeList) {
            if (node instanceof AnchorNode) {
                if (((AnchorNode) node).getAnchor() != null) {
                    ((AnchorNode) node).getAnchor().detach();
                    ((AnchorNode) node).setParent(null);
                }
            }
        }
    }
    /**
     * When locked is true the host gets setLocked(true), otherwise setLocked(false). The icon
     * follows the host's return value rather than this field.
     */
    private void toggleLock() {
        if (locked) {
            updateLockIcon(host.setLocked(true));
            locked = false;
        } else {
            updateLockIcon(host.setLocked(false));
            locked = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        // Throws ClassCastException if the activity does not implement ArHost.
        this.host = (ArHost) context;
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_scene_refresh:
                clearAnchors();
                break;
            case R.id.btn_scene_delete:
                deleteNode(tappedNode);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.ar_object_menu, menu);
        // Kept so updateLockIcon can find the lock item later.
        this.menu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An unsupported ARCore gives the separate error layout. This leaves arFragment null, so
        // onStart stops early.
        if(!isArCoreSupported(getActivity())){
            return inflater.inflate(R.layout.fragment_ar_object_error, container, false);
        }
        View rootView = inflater.inflate(R.layout.fragment_ar_object, container, false);

        // The AR layout holds its own notice text, shown in place of the content group when
        // Sceneform cannot run.
        if (!isSceneformSupported(getActivity())){
            contentGroup = rootView.findViewById(R.id.group_fragment_ar_object);
            errorText = rootView.findViewById(R.id.tv_fragment_ar_object);
            contentGroup.setVisibility(View.INVISIBLE);
            errorText.setVisibility(View.VISIBLE);
        }
        else {
            arFragment = (ArFragment) getChildFragmentManager().findFragmentById(R.id.ux_fragment);
            refreshButton = rootView.findViewById(R.id.btn_scene_refresh);
            deleteButton = rootView.findViewById(R.id.btn_scene_delete);

            refreshButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);

            modelPath = controller.getModelPath();

            // Only the fully supported path enables the menu, so the lock and done items appear
            // only then.
            setHasOptionsMenu(true);
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case R.id.done:
                host.finishScreen();
                break;
            case R.id.lock:
                toggleLock();
                break;
        }


        // The superclass result is returned even when an item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The ARCore check repeats on every resume, because availability can change after the
        // fragment is created.
        if (!isArCoreSupported(getActivity())) {
            return;
        }
        // The AR fragment is in this fragment's layout, so the child manager holds it.
        arFragment = (ArFragment) getChildFragmentManager().findFragmentById(R.id.ux_fragment);
        isResumed = true;
        if (isVisibleToUser) {
            // Covers the case where the fragment became visible before it resumed.
            loadModel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isArCoreSupported(getActivity()))
             return;

        arFragment = (ArFragment) getChildFragmentManager().findFragmentById(R.id.ux_fragment);
        // onCreateView may have shown the error layout, which has no AR fragment.
        if (arFragment == null)
            return;

        // In this class the objects list is only read for logging.
        Timber.d("Final Array: " + objects.toString());

        // Appends modelPath to the app data directory (the parent of filesDir), so modelPath must
        // start with a separator, e.g. "/models/a.sfb".
        selectedUri = Uri.fromFile(new File(getActivity().getFilesDir().getParent() + modelPath));
        Timber.d("selectedUri: " + selectedUri);

        Timber.d("objArrayList.size : " + String.valueOf(objects.size()));
        Timber.d("objArrayList : " + objects.toString());



        // The build is asynchronous, so onStart returns before the renderable exists.
        ModelRenderable.builder()
                .setSource(getActivity(), Uri.fromFile(new File(getActivity().getFilesDir().getParent() + modelPath)))
                .build()
                .thenAccept(renderable -> this.renderable = renderable)
                .exceptionally(
                        throwable -> {
                            // On failure a centered toast is shown, and returning null ends the
                            // future chain without rethrowing.
                            Toast toast =
                                    Toast.makeText(getActivity(), "Unable to load Object renderable", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return null;
                        });

        if (getActivity() == null)
            return;


            // Create the Anchor.
            arFragment.setOnTapArPlaneListener(
                    (hitResult, plane, motionEvent) -> {
                        // Taps before the first successful build place nothing.
                        if (renderable == null)
                            return;
                        Timber.d("in new tap listener");
                    // Each tap anchors a new copy of the model at the hit point on the plane.
                    addModelToScene(hitResult.createAnchor(), selectedUri);
                    });


    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing this flag stops setUserVisibleHint from loading a model while the fragment is
        // stopped.
        isResumed = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        // Covers the case where the fragment resumed before it became visible.
        if (this.isVisibleToUser && isResumed) {
            loadModel();
        }

    }
    /**
     * The transient branch only posts a do-nothing runnable after 200 ms, and the result still
     * reflects the current availability. A transient checking state therefore counts as
     * unsupported for this call.
     */
    public boolean isArCoreSupported(FragmentActivity activity) {

        // Check ARCore availability on the device.
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(activity);

        // If a transient state is encountered, it means that the ARCore services are already checking
        // the availability of ARCore. Calling check again will not return a result yet.
        if (availability.isTransient()) {
            new Handler().postDelayed(new NoOpRunnable(), 200);
        }

        if (availability.isSupported()) {
            return true;
        } else {
            return false;

        }

    }

    /**
     * The GL ES version string is parsed as a number, e.g. "3.2" passes and "2.0" fails. Each
     * failure shows a toast and returns false.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static boolean isSceneformSupported(Activity activity){
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            Toast.makeText(activity, "Sceneform requires Android N or later", Toast.LENGTH_LONG).show();
            return false;
        }

        String openGlVersionString = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().getGlEsVersion();
        if(Double.parseDouble(openGlVersionString) < 3.0){
            Toast.makeText(activity, "Sceneform requires OpenGL ES 3.0 or later", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Starts another build from the URI, but the node gets whatever renderable is already loaded.
     * The new build only replaces the field when it finishes.
     */
    private void addModelToScene(Anchor anchor, Uri selectedUri) {
        Timber.d("addNodeToScene");

        arFragment = (ArFragment) getChildFragmentManager().findFragmentById(R.id.ux_fragment);
        ModelRenderable.builder()
                .setSource(getActivity(), selectedUri)
                .build()
                .thenAccept(renderable -> this.renderable = renderable)
                .exceptionally(
                        throwable -> {
                            Toast toast =
                                    Toast.makeText(getActivity(), "Unable to load Object renderable", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return null;
                        });

        anchorNode = new AnchorNode(anchor);

        TransformableNode node = new TransformableNode(arFragment.getTransformationSystem());
        // Placed at one tenth of the model's size; pinch scaling is then limited to between 0.1
        // and 5.0.
        node.setLocalScale(new Vector3(0.1f,0.1f,0.1f));
        node.getScaleController().setMaxScale(5.0f);
        node.getScaleController().setMinScale(0.1f);
        node.setRenderable(renderable);
        node.setParent(anchorNode);
        Timber.d("addNodeToScene 1 ");

        arFragment.getArSceneView().getScene().addChild(anchorNode);
        // Selecting the node lets the transformation system's drag, rotate and scale gestures act
        // on it straight away.
        node.select();
        Timber.d("addNodeToScene downside");

        node.setOnTapListener(new Node.OnTapListener() {
            @Override
            public void onTap(HitTestResult hitTestResult, MotionEvent motionEvent) {
                // Reads the fragment's anchorNode field at tap time, which is the latest anchor
                // created.
                selectedAnchorNode = ArObjectFragment.this.anchorNode;

                // get tapped node
                tappedNode = hitTestResult.getNode();
            }
        });
    }

    private void updateLockIcon(boolean locked) {
        // Needs onCreateOptionsMenu to have run, because menu is null until then.
        MenuItem lockItem = menu.findItem(R.id.lock);
        if(getActivity() != null){
            // A closed padlock icon is shown when the host reports locked, an open one otherwise.
            // Nothing changes while the fragment is detached.
            if (locked) lockItem.setIcon(getActivity().getDrawable(R.drawable.ic_padlock));
            else lockItem.setIcon(getActivity().getDrawable(R.drawable.ic_padunlock));
        }
    }

    /**
     * Contract the host activity implements: lock state, opening a model by name and closing the
     * screen.
     */
    public interface ArHost{
        boolean setLocked(boolean locked);
        void openModel(String model);
        void finishScreen();
    }

    /**
     * Removing from the scene affects the node only if it is a direct child. setParent(null) then
     * detaches it from whatever parent it has, such as its anchor node. A null node only shows a
     * hint toast.
     */
    private void deleteNode(Node selectedAnchorNode) {
        if (selectedAnchorNode != null) {
            arFragment.getArSceneView().getScene().removeChild(selectedAnchorNode);
            selectedAnchorNode.removeChild(selectedAnchorNode);
            selectedAnchorNode.setParent(null);
            Toast.makeText(getActivity(), "Delete - anchorNode removed",Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "Tap on any AnchorNode to Delete", Toast.LENGTH_SHORT).show();
        }
    }


}
