/*
 * Renders a skin texture as a 3D figure of six textured cuboids inside a depth-buffered SubScene
 * that fills this pane, and lets the user rotate it by dragging. setSkin hands the texture to
 * buildModel, which sizes and places each part and gets its mesh from createPart. createPart
 * builds six quads: facePoints supplies each quad's corners, and textureRect turns a pixel
 * rectangle from one of the *Faces methods into matching texture coordinates. Press and drag
 * handlers share the anchor properties, so each drag rotates relative to the angles at the moment
 * of the press. resetView restores the same starting angles that the rotate fields are created
 * with.
 */
package com.dallero.launcher.ui.skin;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;

public final class MinecraftSkinModelView extends StackPane {

    /**
     * Carries the two rotations plus a fixed scale and offset, and holds only the current model,
     * whose children setSkin replaces.
     */
    private final Group modelRoot = new Group();
    /**
     * These starting angles (-12 and -26) are repeated in resetView, so change both places
     * together.
     */
    private final Rotate rotateX = new Rotate(-12, Rotate.X_AXIS);
    private final Rotate rotateY = new Rotate(-26, Rotate.Y_AXIS);
    /**
     * Pointer scene position and rotation angles captured on mouse press, read by the drag
     * handler.
     */
    private final DoubleProperty anchorX = new SimpleDoubleProperty();
    private final DoubleProperty anchorY = new SimpleDoubleProperty();
    private final DoubleProperty anchorAngleX = new SimpleDoubleProperty();
    private final DoubleProperty anchorAngleY = new SimpleDoubleProperty();

    public MinecraftSkinModelView() {
        getStyleClass().add("minecraft-skin-view");
        setPrefSize(250, 320);
        setMinSize(250, 320);

        // JavaFX applies the last listed transform to the points first, so rotateY turns the
        // figure about its own vertical axis before rotateX tilts it.
        modelRoot.getTransforms().addAll(rotateX, rotateY);
        modelRoot.setScaleX(5);
        modelRoot.setScaleY(5);
        modelRoot.setScaleZ(5);
        // In pixel units the figure spans y -12 (top of head) to 20 (bottom of legs), that is -60
        // to 100 after the 5x scale, and this shift moves it down by a further 28.
        modelRoot.setTranslateY(28);

        AmbientLight ambientLight = new AmbientLight(Color.color(1, 1, 1, 0.82));
        PointLight keyLight = new PointLight(Color.web("#ffd5b4"));
        keyLight.setTranslateX(-120);
        keyLight.setTranslateY(-120);
        keyLight.setTranslateZ(-180);
        PointLight fillLight = new PointLight(Color.web("#7bbcff"));
        fillLight.setTranslateX(110);
        fillLight.setTranslateY(-70);
        fillLight.setTranslateZ(-120);

        Group world = new Group(ambientLight, keyLight, fillLight, modelRoot);

        // With the eye fixed at the camera's position, moving the camera to z = -280 places it in
        // front of the model near z = 0, well inside the 0.1 to 2000 clip range.
        PerspectiveCamera camera = new PerspectiveCamera(true);
        camera.setNearClip(0.1);
        camera.setFarClip(2000);
        camera.setTranslateZ(-280);
        camera.setTranslateY(-12);

        // The depth buffer makes nearer faces hide farther ones; the 250 x 320 size only holds
        // until the bindings below take the pane's size.
        SubScene subScene = new SubScene(world, 250, 320, true, SceneAntialiasing.BALANCED);
        subScene.setFill(Color.TRANSPARENT);
        subScene.setCamera(camera);
        subScene.widthProperty().bind(widthProperty());
        subScene.heightProperty().bind(heightProperty());
        getChildren().add(subScene);

        setOnMousePressed(event -> {
            anchorX.set(event.getSceneX());
            anchorY.set(event.getSceneY());
            anchorAngleX.set(rotateX.getAngle());
            anchorAngleY.set(rotateY.getAngle());
        });

        // Yaw follows horizontal movement at 0.7 degrees per pixel with no limit. Pitch follows
        // vertical movement at 0.45 and is clamped: from -12, dragging 100 px up (deltaY -100)
        // gives 33, clamped to 18.
        setOnMouseDragged(event -> {
            double deltaX = event.getSceneX() - anchorX.get();
            double deltaY = event.getSceneY() - anchorY.get();
            rotateY.setAngle(anchorAngleY.get() + (deltaX * 0.7));
            rotateX.setAngle(clamp(anchorAngleX.get() - (deltaY * 0.45), -38, 18));
        });
    }

    public void setSkin(MinecraftSkin skin) {
        // A null skin or null texture leaves the current model on screen.
        if (skin == null || skin.getTexture() == null) {
            return;
        }

        modelRoot.getChildren().setAll(buildModel(skin.getTexture(), skin.isSlim()));
    }

    public void resetView() {
        rotateX.setAngle(-12);
        rotateY.setAngle(-26);
    }

    private Group buildModel(Image texture, boolean slim) {
        Group model = new Group();
        PhongMaterial material = new PhongMaterial(Color.WHITE);
        material.setDiffuseMap(texture);
        material.setSpecularColor(Color.color(0.15, 0.15, 0.15));

        // The body is 8 wide and centred on x = 0, so its edges are at x = ±4; an arm centred at 4
        // + w/2 touches that edge, e.g. slim 4 + 1.5 = 5.5 spans 4 to 7.
        double armWidth = slim ? 3.0 : 4.0;
        double armOffset = 4.0 + (armWidth / 2.0);

        // Vertical layout in pixel units: head centre -8 spans -12 to -4, body centre 2 spans -4
        // to 8, and arms and legs (centres 2 and 14) cover 12 units each. All parts share one
        // material.
        MeshView head = createPart(8, 8, 8, headFaces(), texture, material);
        head.setTranslateY(-8);

        MeshView body = createPart(8, 12, 4, bodyFaces(), texture, material);
        body.setTranslateY(2);

        MeshView rightArm = createPart(armWidth, 12, 4, rightArmFaces(slim), texture, material);
        rightArm.setTranslateX(-armOffset);
        rightArm.setTranslateY(2);

        MeshView leftArm = createPart(armWidth, 12, 4, leftArmFaces(slim), texture, material);
        leftArm.setTranslateX(armOffset);
        leftArm.setTranslateY(2);

        MeshView rightLeg = createPart(4, 12, 4, rightLegFaces(), texture, material);
        rightLeg.setTranslateX(-2);
        rightLeg.setTranslateY(14);

        MeshView leftLeg = createPart(4, 12, 4, leftLegFaces(), texture, material);
        leftLeg.setTranslateX(2);
        leftLeg.setTranslateY(14);

        model.getChildren().addAll(head, body, rightArm, leftArm, rightLeg, leftLeg);
        return model;
    }

    /**
     * Each face adds 4 points, 4 texture coordinates and 2 triangles, so a part holds 24 of each
     * and 12 triangles. Culling is off, so both sides of every quad are drawn whatever its
     * winding.
     */
    private MeshView createPart(double width, double height, double depth, CuboidFaces faces, Image texture,
            PhongMaterial material) {
        TriangleMesh mesh = new TriangleMesh();

        addFace(mesh, facePoints(width, height, depth, Face.FRONT), textureRect(texture, faces.front));
        addFace(mesh, facePoints(width, height, depth, Face.BACK), textureRect(texture, faces.back));
        // The front faces the camera, so the -x LEFT face is the character's right side.
        addFace(mesh, facePoints(width, height, depth, Face.LEFT), textureRect(texture, faces.right));
        addFace(mesh, facePoints(width, height, depth, Face.RIGHT), textureRect(texture, faces.left));
        addFace(mesh, facePoints(width, height, depth, Face.TOP), textureRect(texture, faces.top));
        addFace(mesh, facePoints(width, height, depth, Face.BOTTOM), textureRect(texture, faces.bottom));

        MeshView meshView = new MeshView(mesh);
        meshView.setMaterial(material);
        meshView.setCullFace(CullFace.NONE);
        return meshView;
    }

    /**
     * Offsets are counted in vertices (floats divided by the element size) before appending, so
     * the new indices refer to this face's entries. Each face entry is a point/texcoord index
     * pair, and corner k of the points gets corner k of the UVs; the quad is split along its 0-2
     * diagonal into two triangles.
     */
    private void addFace(TriangleMesh mesh, float[] points, float[] texCoords) {
        int pointOffset = mesh.getPoints().size() / mesh.getPointElementSize();
        int texOffset = mesh.getTexCoords().size() / mesh.getTexCoordElementSize();

        mesh.getPoints().addAll(points);
        mesh.getTexCoords().addAll(texCoords);
        mesh.getFaces().addAll(
                pointOffset, texOffset, pointOffset + 1, texOffset + 1, pointOffset + 2, texOffset + 2,
                pointOffset, texOffset, pointOffset + 2, texOffset + 2, pointOffset + 3, texOffset + 3
        );
    }

    /**
     * Divides pixel coordinates by the texture size, then pulls each edge 0.001 pixel inward so
     * sampling stays inside the rectangle. Example: the head front (8, 8, 8, 8) on a 64-wide
     * texture gives U from about 0.125 to 0.25. Corners come out in the order top-left,
     * bottom-left, bottom-right, top-right, the same order facePoints uses.
     */
    private float[] textureRect(Image texture, FaceRect rect) {
        double width = texture.getWidth();
        double height = texture.getHeight();
        double epsilonX = 0.001 / width;
        double epsilonY = 0.001 / height;

        float minU = (float) ((rect.x / width) + epsilonX);
        float minV = (float) ((rect.y / height) + epsilonY);
        float maxU = (float) (((rect.x + rect.width) / width) - epsilonX);
        float maxV = (float) (((rect.y + rect.height) / height) - epsilonY);

        return new float[] {
                minU, minV,
                minU, maxV,
                maxU, maxV,
                maxU, minV
        };
    }

    /**
     * The cuboid is centred on the origin with y growing downward, and the front sits at z = -hd,
     * facing the camera. Each face lists its corners as seen from outside: top-left, bottom-left,
     * bottom-right, top-right. A width of 8 gives hw = 4.
     */
    private float[] facePoints(double width, double height, double depth, Face face) {
        float hw = (float) width / 2f;
        float hh = (float) height / 2f;
        float hd = (float) depth / 2f;

        return switch (face) {
            case FRONT -> new float[] {-hw, -hh, -hd, -hw, hh, -hd, hw, hh, -hd, hw, -hh, -hd};
            case BACK -> new float[] {hw, -hh, hd, hw, hh, hd, -hw, hh, hd, -hw, -hh, hd};
            case LEFT -> new float[] {-hw, -hh, hd, -hw, hh, hd, -hw, hh, -hd, -hw, -hh, -hd};
            case RIGHT -> new float[] {hw, -hh, -hd, hw, hh, -hd, hw, hh, hd, hw, -hh, hd};
            case TOP -> new float[] {-hw, -hh, hd, -hw, -hh, -hd, hw, -hh, -hd, hw, -hh, hd};
            case BOTTOM -> new float[] {-hw, hh, -hd, -hw, hh, hd, hw, hh, hd, hw, hh, -hd};
        };
    }

    /**
     * Rectangles are texture pixels (x, y, width, height), passed in constructor order: top,
     * bottom, left, front, right, back.
     */
    private CuboidFaces headFaces() {
        return new CuboidFaces(
                new FaceRect(8, 0, 8, 8),
                new FaceRect(16, 0, 8, 8),
                new FaceRect(16, 8, 8, 8),
                new FaceRect(8, 8, 8, 8),
                new FaceRect(0, 8, 8, 8),
                new FaceRect(24, 8, 8, 8)
        );
    }

    private CuboidFaces bodyFaces() {
        return new CuboidFaces(
                new FaceRect(20, 16, 8, 4),
                new FaceRect(28, 16, 8, 4),
                new FaceRect(28, 20, 4, 12),
                new FaceRect(20, 20, 8, 12),
                new FaceRect(16, 20, 4, 12),
                new FaceRect(32, 20, 8, 12)
        );
    }

    /**
     * Narrow arms use 3-wide top, bottom, front and back rectangles; the side rectangles stay 4
     * wide because the depth is still 4.
     */
    private CuboidFaces rightArmFaces(boolean slim) {
        if (slim) {
            return new CuboidFaces(
                    new FaceRect(44, 16, 3, 4),
                    new FaceRect(47, 16, 3, 4),
                    new FaceRect(47, 20, 4, 12),
                    new FaceRect(44, 20, 3, 12),
                    new FaceRect(40, 20, 4, 12),
                    new FaceRect(51, 20, 3, 12)
            );
        }

        return new CuboidFaces(
                new FaceRect(44, 16, 4, 4),
                new FaceRect(48, 16, 4, 4),
                new FaceRect(48, 20, 4, 12),
                new FaceRect(44, 20, 4, 12),
                new FaceRect(40, 20, 4, 12),
                new FaceRect(52, 20, 4, 12)
        );
    }

    /**
     * These rectangles lie between y 48 and 64, so the texture must be at least 64 pixels tall for
     * their V coordinates to stay within 0 to 1.
     */
    private CuboidFaces leftArmFaces(boolean slim) {
        if (slim) {
            return new CuboidFaces(
                    new FaceRect(36, 48, 3, 4),
                    new FaceRect(39, 48, 3, 4),
                    new FaceRect(39, 52, 4, 12),
                    new FaceRect(36, 52, 3, 12),
                    new FaceRect(32, 52, 4, 12),
                    new FaceRect(43, 52, 3, 12)
            );
        }

        return new CuboidFaces(
                new FaceRect(36, 48, 4, 4),
                new FaceRect(40, 48, 4, 4),
                new FaceRect(40, 52, 4, 12),
                new FaceRect(36, 52, 4, 12),
                new FaceRect(32, 52, 4, 12),
                new FaceRect(44, 52, 4, 12)
        );
    }

    private CuboidFaces rightLegFaces() {
        return new CuboidFaces(
                new FaceRect(4, 16, 4, 4),
                new FaceRect(8, 16, 4, 4),
                new FaceRect(8, 20, 4, 12),
                new FaceRect(4, 20, 4, 12),
                new FaceRect(0, 20, 4, 12),
                new FaceRect(12, 20, 4, 12)
        );
    }

    /**
     * Also read from the y 48 to 64 band, like the left arm.
     */
    private CuboidFaces leftLegFaces() {
        return new CuboidFaces(
                new FaceRect(20, 48, 4, 4),
                new FaceRect(24, 48, 4, 4),
                new FaceRect(24, 52, 4, 12),
                new FaceRect(20, 52, 4, 12),
                new FaceRect(16, 52, 4, 12),
                new FaceRect(28, 52, 4, 12)
        );
    }

    /**
     * Example with the pitch limits: 40 becomes 18, -50 becomes -38, and 0 stays 0.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * LEFT is the -x side and RIGHT the +x side of a cuboid; TOP is -y.
     */
    private enum Face {
        FRONT,
        BACK,
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    /**
     * Rectangle in texture pixels.
     */
    private static final class FaceRect {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        private FaceRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The constructor takes top, bottom, left, front, right, back, which is not the field order;
     * every *Faces method follows the constructor order.
     */
    private static final class CuboidFaces {
        private final FaceRect top;
        private final FaceRect bottom;
        private final FaceRect left;
        private final FaceRect front;
        private final FaceRect right;
        private final FaceRect back;

        private CuboidFaces(FaceRect top, FaceRect bottom, FaceRect left, FaceRect front, FaceRect right, FaceRect back) {
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.front = front;
            this.right = right;
            this.back = back;
        }
    }
}
