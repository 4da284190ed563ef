/*
 * Checks that a VideoVO written by VideoVOParcelable and read back through CREATOR keeps every
 * field and its frame size. It also checks that clone copies values while giving the copy its own
 * frame.
 */
package com.brisanor.android.cmn.models.interactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class VideoVOTest
{
    @Test
    public void travelsThroughAParcelAndClonesDeeply( )
    {
        VideoVO videoVO = new VideoVO( );
        videoVO.src = "/sdcard/Movies/harbour.mp4";
        videoVO.title = "Harbour at dawn";
        // Flags are mixed, with loop and icon left false, so if two boolean reads were swapped
        // some assertion would fail.
        videoVO.autoplay = true;
        videoVO.interactive = true;
        videoVO.onStage = true;
        videoVO.getFrameVO( ).width = 640;
        videoVO.getFrameVO( ).height = 360;

        Parcel parcel = Parcel.obtain( );
        new VideoVO.VideoVOParcelable( videoVO ).writeToParcel( parcel, 0 );
        // Writing leaves the position at the end, so it is reset to 0; otherwise reading would
        // start past the data.
        parcel.setDataPosition( 0 );
        VideoVO read = VideoVO.VideoVOParcelable.CREATOR.createFromParcel( parcel ).getData( );
        assertEquals( "/sdcard/Movies/harbour.mp4", read.src );
        assertEquals( "Harbour at dawn", read.title );
        assertTrue( read.autoplay );
        assertFalse( read.loop );
        assertTrue( read.interactive );
        assertFalse( read.icon );
        assertTrue( read.onStage );
        assertEquals( 640, read.getFrameVO( ).width );
        assertEquals( 360, read.getFrameVO( ).height );

        VideoVO clone = videoVO.clone( );
        // Only the clone's width changes here.
        clone.getFrameVO( ).width = 1080;
        assertEquals( "Harbour at dawn", clone.title );
        // The height is copied into the clone's new frame.
        assertEquals( 360, clone.getFrameVO( ).height );
        // The original still reads 640, which shows the two objects do not share a frame.
        assertEquals( 640, videoVO.getFrameVO( ).width );
    }
}
