package cn.vallatro.robin;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE="cn.vallatro.robin.permission.JPUSH_MESSAGE";
	}
}
