/**
 * 10-bit fixed-point arithmetic: 1024 stands for one.
 */
public final class FixedMath
{
	public static int mul(int a, int b)
	{
		return (int) (((long) a * b) >> 10);
	}

	public static int div(int a, int b)
	{
		return (int) (((long) a << 10) / b);
	}
}
