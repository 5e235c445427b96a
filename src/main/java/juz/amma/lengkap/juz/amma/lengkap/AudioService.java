package juz.amma.lengkap.juz.amma.lengkap;

public class AudioService extends android.app.Service { public enum PlayerState { Preparing, Playing, Paused, Stopped } public android.os.IBinder onBind(android.content.Intent i) { return null; } }
