package telnerex.cte.common.ui;

/**
 * Named only in ASO's signatures; the console that hands ASO in gives it its content.
 */
public class NetBrowsePath
{
}
