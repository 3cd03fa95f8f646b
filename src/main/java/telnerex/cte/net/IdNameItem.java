package telnerex.cte.net;

/**
 * Named only in ASO's signatures; the console that hands ASO in gives it its content.
 */
public class IdNameItem
{
}
