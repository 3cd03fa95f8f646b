package telnerex.cte.alert;

/**
 * Named only in ASO's signatures; the console that hands ASO in gives it its content.
 */
public abstract class AbstractAlertCritPanel
{
}
