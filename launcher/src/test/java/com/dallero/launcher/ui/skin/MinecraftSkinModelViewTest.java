/*
 * Builds the skin model with a blank 64x64 skin on the JavaFX thread and collects its mesh parts
 * without drawing them. It checks that the head rests on the body and the body on the right leg.
 * It also checks that each vertex on the head's side faces takes its u coordinate from the right
 * column of the skin.
 */
package com.dallero.launcher.ui.skin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ObservableFloatArray;
import javafx.scene.Node;
import javafx.scene.SubScene;
import javafx.scene.image.WritableImage;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.ObservableFaceArray;
import javafx.scene.shape.TriangleMesh;

import org.junit.jupiter.api.Test;

/**
 * Needs a display (CI runs under xvfb-run). The built model is inspected, not drawn.
 */
class MinecraftSkinModelViewTest {

    @Test
    void modelPartsMeetAndSideFacesSampleTheirOwnSkinRectangles() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Another test in this JVM started the toolkit.
        }
        FutureTask<List<MeshView>> build = new FutureTask<>(() -> {
            MinecraftSkinModelView view = new MinecraftSkinModelView();
            // A blank 64x64 image is enough, since only geometry and texture coordinates are
            // checked.
            view.setSkin(new MinecraftSkin(new WritableImage(64, 64), false, "test"));
            List<MeshView> parts = new ArrayList<>();
            for (Node node : ((SubScene) view.getChildren().get(0)).getRoot().lookupAll("MeshView")) {
                parts.add((MeshView) node);
            }
            return parts;
        });
        Platform.runLater(build);
        // Built in the order head, body, right arm, left arm, right leg, left leg.
        List<MeshView> parts = build.get(30, TimeUnit.SECONDS);
        MeshView head = parts.get(0);
        MeshView body = parts.get(1);

        // The head's bottom edge must meet the body's top edge within 1e-6.
        assertEquals(body.getBoundsInParent().getMinY(), head.getBoundsInParent().getMaxY(), 1e-6);
        // parts.get(4) is the right leg, whose top must meet the body's bottom.
        assertEquals(body.getBoundsInParent().getMaxY(), parts.get(4).getBoundsInParent().getMinY(), 1e-6);

        // The front lies at -z facing the camera, so -x is the character's right: the head's right
        // side is the skin's 0..8 column and meets the front (-z) at u 8; the left side is 16..24
        // and meets the front at u 16.
        TriangleMesh mesh = (TriangleMesh) head.getMesh();
        ObservableFloatArray points = mesh.getPoints();
        ObservableFloatArray texCoords = mesh.getTexCoords();
        ObservableFaceArray faces = mesh.getFaces();
        int sideTriangles = 0;
        // TriangleMesh stores six ints per triangle, a point index and a texture index for each of
        // three vertices; points use three floats each and texture coordinates two.
        for (int face = 0; face < faces.size(); face += 6) {
            float x = points.get(faces.get(face) * 3);
            // Skips any triangle whose three vertices do not share one x, as only the side faces
            // lie in a plane of constant x.
            if (points.get(faces.get(face + 2) * 3) != x || points.get(faces.get(face + 4) * 3) != x) {
                continue;
            }
            sideTriangles++;
            for (int vertex = face; vertex < face + 6; vertex += 2) {
                boolean nearFront = points.get(faces.get(vertex) * 3 + 2) < 0;
                // u is scaled by the texture width and rounded, so 0.125 becomes column 8.
                long u = Math.round(texCoords.get(faces.get(vertex + 1) * 2) * 64);
                assertEquals(x < 0 ? (nearFront ? 8 : 0) : (nearFront ? 16 : 24), u,
                        "side at x " + x + (nearFront ? ", front edge" : ", back edge"));
            }
        }
        // Two sides with two triangles each give four.
        assertEquals(4, sideTriangles);
    }
}
