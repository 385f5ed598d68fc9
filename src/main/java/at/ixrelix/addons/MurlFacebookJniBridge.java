/*
 * Routes calls from native code, identified by a long handle, to the Facebook addon control
 * registered with the Java platform for that handle, and declares the native methods for the
 * opposite direction. Each static Do method resolves the control through GetControl and forwards
 * its arguments to the control's method of the same name; the native declarations are the Java
 * side of calls into the native library.
 */
package at.ixrelix.addons;

import android.util.Log;

import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.MurlPlatform;

public class MurlFacebookJniBridge {

	/**
	 * Resolves the handle to its MurlPlatform, then looks up the addon in that platform's
	 * lifecycleListeners under the fully qualified class name string and casts it to
	 * MurlFacebookControl; if either lookup fails, it logs an error and returns null.
	 */
	private static MurlFacebookControl GetControl( final long handle ) {
		MurlPlatform platform = MurlJniBridge.GetJavaPlatform( handle );
		if ( platform == null )	{
			Log.e( "Murl" , "MurlFacebookJniBridge::GetControl(): failed to get Java platform." );
			return null;
		}
	
		MurlFacebookControl ctrl = (MurlFacebookControl) platform.lifecycleListeners.get( "at.ixrelix.addons.MurlFacebookControl" );
		if ( ctrl == null )	{
			Log.e( "Murl" , "MurlFacebookJniBridge::GetControl(): failed to get addon." );
			return null;
		}
	
		return ctrl;
	}

	// functions for native facebook addon ...
	public static void DoOpenSession( long handle, String[] readPermissions, boolean bAllowUI ) {
		GetControl( handle ).DoOpenSession( readPermissions, bAllowUI ); }
	public static void DoCloseSession( long handle ) {
		GetControl( handle ).DoCloseSession(); }
	public static void DoAuthorizeReadPermissions( long handle, String[] readPermissions ) {
		GetControl( handle ).DoAuthorizeReadPermissions( readPermissions ); }
	public static void DoAuthorizePublishPermissions( long handle, String[] publishPermissions, int defaultAudience ) {
		GetControl( handle ).DoAuthorizePublishPermissions( publishPermissions, defaultAudience ); }
	public static void DoRequestGraph( long handle, String path, String[] fields, String method ) {
		GetControl( handle ).DoRequestGraph( path, fields, method ); }
	public static void DoSendRequest( long handle, String message, String title, String[] parameters ) {
		GetControl( handle ).DoSendRequest( message, title, parameters ); }
	public static void DoSendShare( long handle, String name, String caption, String description, String link, String picture ) {
		// The control is called with link first and picture before description, unlike this
		// method's own parameter order, so both sides must be changed together if either order
		// changes.
		GetControl( handle ).DoSendShare( link, name, caption, picture, description ); }

	/**
	 * These are declared native, so the library that implements them must be loaded before any of
	 * them is called, or the call throws UnsatisfiedLinkError.
	 */
	public static native void DoOpenSessionReply( String error );
	public static native void DoAuthorizeReadPermissionsReply( String error );
	public static native void DoAuthorizePublishPermissionsReply( String error );
	public static native void SetSessionOpen( boolean sessionOpen );
	public static native void SetAppLinkUrl( String appLinkUrl );
	public static native void DoRequestGraphReply( String[] data );
	public static native void DoRequestGraphReplyEnd( String error, String userMessage, int errorCategory );
	public static native void DoSendRequestReply( boolean bSuccess, String error );
	public static native void DoSendShareReply( boolean bSuccess, String error );

} // MurlFacebookJniBridge
