package app.outlink.gol;

// Empty class used to trigger data binding generation
@SuppressWarnings({"EmptyClass", "unused"})
public class DataBindingTriggerClass {
}
