/*
 * Draws a bitmap as a flat textured quad centred on the origin with OpenGL ES 1.x. remake uploads
 * the staged bitmap through Texture and, on success, builds vertex, normal and texture coordinate
 * buffers from the image size and its padded canvas; on failure it installs empty buffers so that
 * draw renders nothing. draw enables vertex, normal and texture arrays plus any extra flags, binds
 * the texture and issues the triangles. setBitmap must come before remake, and remake must run
 * with a current GL context before draw.
 */
package com.cybezo.android.opengl;

import android.graphics.Bitmap;

import com.cybezo.android.opengl.utility.Utility;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class DrawableTexture extends Texture {

    /**
     * Use this instead of changing the default texturing environment.
     **/
    protected int extraFlags = 0;

    /**
     * Held by reference as the source for the next remake.
     */
    private Bitmap bitmap = null;

    private FloatBuffer vertices = null;
    private FloatBuffer normals = null;
    private FloatBuffer textureCoordinates = null;

  //////////////
 // NON-GLOBJ -----------------------------------------------------------------
//////////////

    public DrawableTexture(){
        super();
        // Turns off the one-pixel shrink that getImageArea applies; makeArrays works out its own
        // coordinates from the full image size.
        lieAboutDimensions = false;
    }

    public void setBitmap(Bitmap image){
        bitmap = image;
    }

    /**
     *  @see GLStage.SetOptions()
     */
    public void setExtraFlags(int flags){
        extraFlags = flags;
    }

  /////////////////
 // NON-GLTEXTURE -------------------------------------------------------------
/////////////////

    /**
     * Returns true if the remake was successful.
     */
    public boolean remake(GL10 gl){
        boolean status = true;
        if(super.remake(bitmap, gl)){
            makeArrays();
        } else {
            // Zero-capacity buffers make vertices.capacity() / 3 equal 0, so draw issues no
            // triangles.
            vertices = Utility.GetFastFloatBuffer(0);
            normals = Utility.GetFastFloatBuffer(0);
            textureCoordinates = Utility.GetFastFloatBuffer(0);
            status = false;
        }
        return status;
    }

    private void makeArrays(){
        // The quad is in the image's pixel units: a 100x50 bitmap spans -50..50 by -25..25.
        final float half_width  = width  * .5f;
        final float half_height = height * .5f;
        float[]
                bottom_left  = new float[]{-half_width, -half_height,  0},
                bottom_right = new float[]{ half_width, -half_height,  0},
                top_right    = new float[]{ half_width,  half_height,  0},
                top_left     = new float[]{-half_width,  half_height,  0};
        // Two counter-clockwise triangles seen from +z, split along the bottom_left to top_right
        // diagonal.
        vertices = Utility.ToFastFloatBuffer(1, new float[][] {
                bottom_left , bottom_right, top_right   ,
                top_right   , top_left    , bottom_left ,
        });
        normals = Utility.ToFastFloatBuffer(6, new float[][]{{0,0,1}});

        // Only the image part of the power-of-two canvas is mapped: 100x50 on a 128x64 canvas
        // gives right 0.78125 and bottom 0.78125. v = 0 sits on the quad's top edge, so the
        // bitmap's first row appears at the top.
        final float
                left   = 0f                      , top    = 0f,
                right  = (float)width/canvasWidth, bottom = (float)height/canvasHeight;
        textureCoordinates = Utility.ToFastFloatBuffer(new float[] {
                left , bottom,
                right, bottom,
                right, top   ,
                right, top   ,
                left , top   ,
                left , bottom
        });
    }

  //////////////
 // NON-GLOBJ -----------------------------------------------------------------
//////////////

    public void draw(GL10 gl){
        // extraFlags is ORed in so callers can add states such as lighting without changing the
        // required arrays.
        GLStage.SetOptions(gl, extraFlags | GLStage.VERTEX_ARRAY | GLStage.NORMAL_ARRAY | GLStage.TEXTURE);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, normals);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
        // The texture is bound on every draw because other objects may have bound their own in
        // between.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texturePointer);
        // Six vertices make the two triangles of the quad; after a failed remake there are none.
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0 /* PRECONDITION: should be 0 */, vertices.capacity() / 3 /* vertices */);
    }
}
