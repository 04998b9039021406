/*
 * Gives JavaScript a refresh method that queues a repaint of every placed budget widget, plus the
 * alert check, and resolves at once without waiting for the network.
 */
package mx.beltazo.gastos;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Puente JS para el widget de Presupuesto: la app pide "refresh" para repintarlo.
 */
@CapacitorPlugin(name = "BudgetWidget")
public class BudgetWidgetPlugin extends Plugin {

  /** Refresca al instante todas las instancias del widget de Presupuesto. */
  @PluginMethod
  public void refresh(PluginCall call) {
    BudgetWidget.refreshAll(getContext());
    call.resolve();
  }
}
