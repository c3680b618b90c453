package com.cybezo.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cybezo.android.opengl.utility.TextureUtility;
import com.cybezo.android.opengl.utility.Utility;
import com.cybezo.android.utility.BitmapUtility;
import com.soltelix.android.phonics.BeginningSoundActivity;
import com.soltelix.android.phonics.CubeActivity;

import javax.microedition.khronos.opengles.GL10;

/**
 * Owns at most one GL texture; texturePointer is -1 when there is none. The bitmap is padded to a
 * power-of-two canvas, with the image in the top-left corner.
 */
public class Texture {

    protected int width  = 0; // width  of underlying bitmap
    protected int height = 0; // height of underlying bitmap
    /**
     * When true, the image area is shrunk by one pixel to avoid bleeding at the edges.
     */
    protected boolean lieAboutDimensions = true;
    /**
     * Dimensions of underlying texture.
     */
    protected int canvasWidth  = 0;
    protected int canvasHeight = 0;

    protected int texturePointer = -1;

  //////////////
 // NON-GLOBJ -----------------------------------------------------------------
//////////////

    /**
     * Returns true if the remake was successful.
     */
    public boolean remake(Bitmap bitmap, GL10 gl){
        boolean status = true;
        // Returns either the same bitmap, a padded copy, or null when memory is short.
        Bitmap texture_bitmap = resizeTextureBitmap(bitmap);
        if(texture_bitmap!=null){

            // The old texture is deleted only once a new bitmap exists, so a failed remake keeps
            // the previous texture.
            delete(gl);

            texturePointer = TextureUtility.NewTexture(gl);

            TextureUtility.LoadLinearFilteredTexture(gl, texture_bitmap, texturePointer, false);

            // Only the padded copy is released; the caller's bitmap stays with the caller.
            if(texture_bitmap!=bitmap){
                BitmapUtility.Release(texture_bitmap);
            }
        } else {
            status = false;
        }
        return status;
    }

    /**
     * Suggests to the outside calling code if to dispatch blank textures
     */
    private Bitmap resizeTextureBitmap(Bitmap image){
        final int width  = image.getWidth ();
        final int height = image.getHeight();
        // Smallest power of two that is at least the size, with a minimum of 64, per axis.
        // Example: 100x60 gives 128x64.
        int texture_width  = 64;
        while(texture_width <width ) texture_width  <<= 1;
        int texture_height = 64;
        while(texture_height<height) texture_height <<= 1;

        Bitmap texture_image = image;
        if(texture_width != width || texture_height != height){

            boolean rgba = true;
            // On devices whose maximum texture size is 1024 or less, canvases over 128 use 16-bit
            // RGB_565, which has no alpha.
            if(Utility.GetMaximumTextureSize()<=1024 && (texture_width>128 || texture_height>128)){
                rgba = false;
            }

            System.gc();
            final long mem_available = com.cybezo.android.utility.Utility.GetNativeMemoryAvailableSortOf();
            // 4 bytes per pixel for ARGB_8888, 2 for RGB_565. Example: a 512x512 RGBA canvas needs
            // 1,048,576 bytes.
            if(mem_available < ((rgba?4:2) * (texture_width*texture_height))){
                CubeActivity.outOfMemory();
                BeginningSoundActivity.outOfMemory();
                return null;
            }

            texture_image = Bitmap.createBitmap(
                    texture_width, texture_height, (rgba?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565)
            );
            final Canvas canvas = new Canvas(texture_image);
            // Drawn unscaled at the top-left, since the destination rectangle matches the source
            // size.
            canvas.drawBitmap(image, null, new Rect(0, 0, width, height), null);
        }

        // set dimensions
        this.width  = width;
        // Set even when no copy was made, so width/height are always the image size and canvas*
        // the texture size.
        this.height = height;
        this.canvasWidth  = texture_width ;
        this.canvasHeight = texture_height;

        return texture_image;
    }

    /**
     * For non power of two textures android likes to bleed at the edges.
     * The workaround when true will rescale the u,v coordinates by exactly one pixel
     * to avoid hitting the edges.
     * Default = on
     */
    public void setEdgeFudgeWorkaround(boolean on){
        this.lieAboutDimensions = on;
    }

    public int getWidth(){
        return width;
    }

    public int getHeight(){
        return height;
    }

    /**
     * (0,0)=upper left, (1,1)=lower right.
     */
    public RectF getImageArea(){
        // Fraction of the canvas the image covers. Example: 100x60 on 128x64 with the shrink on
        // gives right 99/128 and bottom 59/64. Only padded axes are shrunk.
        final RectF uv_edges = new RectF(0, 0, width, height);
        if(this.lieAboutDimensions && width!=canvasWidth) uv_edges.right--;
        if(this.lieAboutDimensions && height!=canvasHeight) uv_edges.bottom--;
        uv_edges.right  /= (float)canvasWidth;
        uv_edges.bottom /= (float)canvasHeight;
        return uv_edges;
    }

    public int getTexturePointer(){
        return texturePointer;
    }

    public void delete(GL10 gl){
        // A second call does nothing.
        if(texturePointer!=-1){
            TextureUtility.DeleteTexture(gl, texturePointer);
            texturePointer = -1;
        }
    }
}
