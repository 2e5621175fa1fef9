// Stand-in for Sceneform's 3D model (Sceneform is a renderer that no registry serves): building one
// reads the model file, and fails as Sceneform does when the file cannot be read; nothing is drawn.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Context context;
        private Uri source;

        public Builder setSource(Context context, Uri source) {
            this.context = context;
            this.source = source;
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            CompletableFuture<ModelRenderable> result = new CompletableFuture<>();
            try (InputStream model = context.getContentResolver().openInputStream(source)) {
                result.complete(new ModelRenderable());
            } catch (IOException e) {
                result.completeExceptionally(e);
            }
            return result;
        }
    }
}
