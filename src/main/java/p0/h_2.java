package p0;

public abstract class h_2<R extends f_2>
{

}
