/*
 * Runs a controller's node program once per call, and also answers data queries from the editor.
 * If any connection leaves a Program Tick or Every Interval event through a real output pin, it
 * walks exec links from those events depth-first, using a stack of Steps. Otherwise it runs every
 * Move and Move Resource node once, in list order. Data inputs are pulled on demand by evaluate,
 * readNumber and readBoolean, which recurse back along input connections and share one Context per
 * run. That Context holds the operation counter, the cycle guard and the move results already
 * produced in the run. Effects land on controller state: the status log, signal channels,
 * variables, interval deadlines, once flags, traces and cable signal blockstates.
 */
package com.pelredex.omnicontrol.graph;

import com.pelredex.omnicontrol.CableCellEntity;
import com.pelredex.omnicontrol.CableRoutes;
import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniCableBlock;
import com.pelredex.omnicontrol.RedstoneEndpoints;
import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodeExecutor;
import com.pelredex.omnicontrol.api.nodeworks.NodeRuntimeScope;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksCapabilities;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksValues;
import com.pelredex.omnicontrol.network.CableNetwork;
import com.pelredex.omnicontrol.network.InventoryQueries;
import com.pelredex.omnicontrol.network.TransferEngine;
import com.pelredex.omnicontrol.network.resource.ResourceFlowEngine;
import com.pelredex.omnicontrol.network.resource.ResourceTelemetry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class FlowEngine {
   /**
    * The limit of Context.operation, the pending queue in push, and the early return after an
    * error.
    */
   public static final int OPERATION_BUDGET = 512;

   private FlowEngine() {
   }

   /**
    * Holds a NodeRuntimeScope open for the whole run. Try-with-resources closes it even when
    * executeScoped returns early or throws.
    */
   public static void execute(ControllerEntity controller, ServerLevel level, CableNetwork network) {
      try (NodeRuntimeScope ignored = NodeRuntimeScope.enter(controller, level)) {
         executeScoped(controller, level, network);
      }
   }

   private static void executeScoped(ControllerEntity controller, ServerLevel level, CableNetwork network) {
      Program graph = controller.program;
      Context ctx = new Context(controller, level, network);
      // Event-driven mode is chosen only when an event node's output name resolves to a real OUT
      // pin. Connections whose source node no longer exists are ignored here.
      boolean explicit = graph.connections.stream().anyMatch(c -> {
         Program.Node source = graph.node(c.from());
         return source != null && (source.kind == Program.Kind.PROGRAM_TICK || source.kind == Program.Kind.EVERY_INTERVAL)
            && NodeCatalog.pin(source, c.output(), Program.PinDirection.OUT) != null;
      });
      if (!explicit) {
         // Legacy mode warns when some exec-typed link exists, because links like that only matter
         // once an event drives them.
         if (graph.connections.stream()
            .anyMatch(
               c -> {
                  Program.Node source = graph.node(c.from());
                  NodeCatalog.Pin pin = NodeCatalog.pin(source, c.output(), Program.PinDirection.OUT);
                  return pin != null && pin.type() == Program.PinType.EXEC;
               }
            )) {
            status(controller, "Flow links need a connected Event; legacy Moves remain periodic");
         }

         int actions = 0;

         // Each Move node runs once per call, in graph.nodes order. The catch is inside the loop,
         // so one failing Move does not stop the others. Once the budget is spent, each later Move
         // records the budget error in status instead of running.
         for (Program.Node node : graph.nodes) {
            if (node.kind == Program.Kind.MOVE || node.kind == Program.Kind.MOVE_RESOURCE) {
               actions++;
               try {
                  ctx.operation(node.id);
                  if (node.kind == Program.Kind.MOVE) {
                     TransferEngine.Result result = TransferEngine.transfer(
                        level, controller.getBlockPos(), graph, node, network, controller.routingCursors, moveAmount(ctx, node), ctx.tracing
                     );
                     // The result is stored so that a data read of this node's "moved" or
                     // "success" output later in the same run finds a value.
                     ctx.moveResults.put(node.id, result);
                     if (result.moved() > 0) {
                        controller.lastSuccessfulMoves.put(node.id, result.moved());
                        traceMove(ctx, node, result);
                     }

                     status(controller, "Move #" + node.id + ": " + result.message());
                     continue;
                  }

                  ResourceFlowEngine.Result resource = ResourceFlowEngine.transfer(
                     level, controller.getBlockPos(), graph, node, ctx.network(), controller.routingCursors, moveAmount(ctx, node)
                  );
                  ctx.resourceResults.put(node.id, resource);
                  if (resource.moved() > 0L) {
                     // Resource amounts are long. They are capped at Integer.MAX_VALUE before
                     // being stored in the int-valued lastSuccessfulMoves map.
                     controller.lastSuccessfulMoves.put(node.id, (int)Math.min(Integer.MAX_VALUE, resource.moved()));
                     traceResource(ctx, node, resource);
                  }

                  status(controller, "Move #" + node.id + ": " + resource.message());
               } catch (RuntimeException error) {
                  status(controller, "Move #" + node.id + ": " + message(error));
                  if (ctx.tracing) {
                     controller.recordTrace(LiveTrace.Event.error(node.id, message(error)));
                  }
               }
            }
         }

         // The counter includes Moves that failed, so this hint appears only when the program has
         // no Move nodes at all.
         if (actions == 0) {
            status(controller, "Add and connect a filter and Move Items node");
         }
      } else {
         // A LIFO stack: children of the node just run are popped before its pending siblings, so
         // execution is depth-first.
         Deque<FlowEngine.Step> pending = new ArrayDeque<>();
         List<FlowEngine.Step> initial = new ArrayList<>();
         long now = level.getGameTime();

         for (Program.Node event : graph.nodes) {
            if (event.kind == Program.Kind.PROGRAM_TICK) {
               // Program Tick children are queued on every call to execute.
               initial.addAll(children(graph, event.id, "then"));
            } else if (event.kind == Program.Kind.EVERY_INTERVAL) {
               long period = intervalTicks(event);
               // For an interval event not seen before, the deadline defaults to one period ahead,
               // so it does not fire on its first tick. With period 20 at game time 100: due is
               // 120, nothing fires, and 120 is stored. At time 120 it fires and 140 is stored.
               long due = controller.intervalDue.getOrDefault(event.id, now + period);
               if (now >= due) {
                  initial.addAll(children(graph, event.id, "then"));
                  controller.intervalDue.put(event.id, now + period);
               } else {
                  // Keeps an existing deadline as is, and records the default deadline the first
                  // time the event is seen.
                  controller.intervalDue.putIfAbsent(event.id, due);
               }
            }
         }

         // This push is outside the per-node catch. If more than OPERATION_BUDGET initial steps
         // are queued, the exception leaves execute.
         push(pending, initial);

         while (!pending.isEmpty()) {
            FlowEngine.Step step = pending.pop();
            Program.Node node = graph.node(step.node());
            // Steps that point at a node which no longer exists are dropped without a message.
            if (node != null) {
               try {
                  // Each executed step costs one operation. Data evaluation for the same step adds
                  // further operations to the same counter.
                  ctx.operation(node.id);
                  if (ctx.tracing) {
                     controller.recordTrace(LiveTrace.Event.exec(step.from(), step.output(), node.id, step.input()));
                  }

                  // A non-null typeId marks an addon node. It needs a registered provider, an
                  // executor and every capability the definition lists. Otherwise it fails like
                  // any other node error.
                  if (node.typeId != null) {
                     NodeDefinition definition = NodeWorksRegistry.providerFor(node)
                        .orElseThrow(() -> new IllegalArgumentException("Missing NodeWorks provider: " + node.typeId));
                     if (definition.executor() == null) {
                        throw new IllegalArgumentException("Node is not executable: " + node.typeId);
                     }

                     Set<ResourceLocation> missing = NodeWorksCapabilities.missing(controller, definition);
                     if (!missing.isEmpty()) {
                        throw new IllegalArgumentException("Missing Capability: " + missing);
                     }

                     NodeExecutor.Result extensionResult = definition.executor().execute(controller, level, ctx.network(), node);
                     status(controller, extensionResult.message());
                     // Stopping returns at once, which discards every step still on the stack.
                     if (extensionResult.stopCurrentRun()) {
                        return;
                     }

                     push(pending, children(graph, node.id, "then"));
                  } else {
                     switch (node.kind) {
                        case IF:
                           // With no condition link, the node's own booleanValue decides. Only the
                           // children on the chosen "true" or "false" output are queued.
                           String branch = readBoolean(ctx, node, "condition", node.booleanValue) ? "true" : "false";
                           if (ctx.tracing) {
                              controller.recordTrace(LiveTrace.Event.branch(node.id, branch));
                           }

                           push(pending, children(graph, node.id, branch));
                           break;
                        case SEQUENCE:
                           List<FlowEngine.Step> branches = new ArrayList<>();
                           // Outputs are named "then_<id>" and collected in sequenceOutputs order.
                           // They are pushed as one list, so the first branch's whole subtree runs
                           // before the second branch starts.
                           for (Integer id : node.sequenceOutputs) {
                              branches.addAll(children(graph, node.id, "then_" + id));
                           }

                           push(pending, branches);
                           break;
                        case ONCE:
                           // Arriving through the "reset" input only clears the flag and queues
                           // nothing.
                           if (step.input().equals("reset")) {
                              controller.onceFired.remove(node.id);
                              break;
                           }

                           // onceFired lives on the controller. The node therefore fires at most
                           // once across runs until it is reset. add returns false when it has
                           // already fired.
                           if (controller.onceFired.add(node.id)) {
                              push(pending, children(graph, node.id, "then"));
                           }
                           break;
                        case MOVE:
                           TransferEngine.Result result = TransferEngine.transfer(
                              level, controller.getBlockPos(), graph, node, network, controller.routingCursors, moveAmount(ctx, node), ctx.tracing
                           );
                           if (result.moved() > 0) {
                              controller.lastSuccessfulMoves.put(node.id, result.moved());
                              traceMove(ctx, node, result);
                           }

                           ctx.moveResults.put(node.id, result);
                           status(controller, "Move #" + node.id + ": " + result.message());
                           // Children are queued even when nothing moved. Only a thrown error
                           // stops the chain.
                           push(pending, children(graph, node.id, "then"));
                           break;
                        case MOVE_RESOURCE:
                           ResourceFlowEngine.Result resource = ResourceFlowEngine.transfer(
                              level, controller.getBlockPos(), graph, node, ctx.network(), controller.routingCursors, moveAmount(ctx, node)
                           );
                           ctx.resourceResults.put(node.id, resource);
                           if (resource.moved() > 0L) {
                              controller.lastSuccessfulMoves.put(node.id, (int)Math.min(Integer.MAX_VALUE, resource.moved()));
                              traceResource(ctx, node, resource);
                           }

                           status(controller, "Move #" + node.id + ": " + resource.message());
                           push(pending, children(graph, node.id, "then"));
                           break;
                        case SET_SIGNAL:
                        case PULSE_SIGNAL:
                           // The read value is clamped into 0..15. For example, 20 becomes 15 and
                           // -3 becomes 0.
                           int strength = Math.clamp(readNumber(ctx, node, "strength", node.numberValue), 0, 15);
                           // The strength input has already been evaluated, and its operations
                           // counted, before a blank channel is rejected.
                           if (node.channelName.isBlank()) {
                              throw new IllegalArgumentException("Choose a signal channel");
                           }

                           controller.signalChannels.put(node.channelName, strength);
                           if (node.kind == Program.Kind.PULSE_SIGNAL) {
                              // A pulse stores the game time at which it is due. A plain set
                              // removes any pending pulse deadline for the channel.
                              controller.pulseDue.put(node.channelName, level.getGameTime() + node.pulseTicks);
                           } else {
                              controller.pulseDue.remove(node.channelName);
                           }

                           status(controller, "Signal " + node.channelName + ": " + strength);
                           if (ctx.tracing) {
                              controller.recordTrace(LiveTrace.Event.debug(node.id, "Signal " + node.channelName + " = " + strength));
                           }

                           push(pending, children(graph, node.id, "then"));
                           break;
                        case REDSTONE_OUTPUT:
                           // Returns the strength it resolved even when no label is set and
                           // nothing in the world changes.
                           int physicalStrength = writePhysicalOutput(ctx, node);
                           status(controller, "Redstone " + node.inventoryLabel + ": " + physicalStrength);
                           if (ctx.tracing) {
                              controller.recordTrace(LiveTrace.Event.debug(node.id, "Redstone " + node.inventoryLabel + " = " + physicalStrength));
                           }

                           push(pending, children(graph, node.id, "then"));
                           break;
                        case SET_VARIABLE:
                           setVariable(ctx, node);
                           push(pending, children(graph, node.id, "then"));
                           break;
                        case DEBUG:
                           String detail = debugValue(ctx, node);
                           // A blank label falls back to "Debug #" plus the node id. For example,
                           // "Debug #7: triggered".
                           String line = (node.debugLabel.isBlank() ? "Debug #" + node.id : node.debugLabel) + ": " + detail;
                           controller.logDebug(line);
                           if (ctx.tracing) {
                              controller.recordTrace(LiveTrace.Event.debug(node.id, line));
                           }

                           status(controller, line);
                           push(pending, children(graph, node.id, "then"));
                           break;
                        // Event and data-only nodes that are reached through an exec link end up
                        // here as errors.
                        default:
                           throw new IllegalArgumentException("Node is not executable: " + node.kind);
                     }
                  }
               } catch (RuntimeException error) {
                  status(controller, "Node #" + node.id + ": " + message(error));
                  if (ctx.tracing) {
                     controller.recordTrace(LiveTrace.Event.error(node.id, message(error)));
                  }

                  // Once the counter is past the budget, every later operation call would also
                  // throw, so the run ends here. A failed push alone does not raise the counter
                  // and lets the run continue.
                  if (ctx.operations > OPERATION_BUDGET) {
                     return;
                  }
               }
            }
         }
      }
   }

   private static String message(Throwable error) {
      // Exceptions without a message are shown by their simple class name, such as
      // "NullPointerException".
      return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
   }

   /**
    * Returns null when the amount pin is unconnected, and that null is passed to the transfer
    * engines unchanged. Any non-empty text from MoveAmountBindings.problem aborts the move with
    * that text as its message.
    */
   private static Integer moveAmount(FlowEngine.Context ctx, Program.Node node) {
      String issue = MoveAmountBindings.problem(ctx.graph, node);
      if (!issue.isEmpty()) {
         throw new IllegalArgumentException(issue);
      } else if (ctx.graph.input(node.id, "amount") == null) {
         return null;
      } else {
         long amount = readNumber(ctx, node, "amount", node.amount);
         // Only 1 to 1000000 is accepted. A computed 0 or 1000001 throws rather than being
         // clamped.
         if (amount >= 1L && amount <= 1000000L) {
            return (int)amount;
         } else {
            throw new IllegalArgumentException("Move amount input must be 1..1000000");
         }
      }
   }

   private static void status(ControllerEntity controller, String message) {
      // Keeps at most 48 messages by removing the oldest one before each add once the limit is
      // reached.
      if (controller.status.size() >= 48) {
         controller.status.removeFirst();
      }

      controller.status.add(message);
   }

   private static long intervalTicks(Program.Node node) {
      // Seconds are converted at 20 ticks each, then clamped to 1..1440000. For example, 5 seconds
      // gives 100 ticks, and 0 gives 1 tick.
      long ticks = node.intervalUnit == Program.IntervalUnit.SECONDS ? node.interval * 20L : node.interval;
      return Math.clamp(ticks, 1L, 1440000L);
   }

   private static List<FlowEngine.Step> children(Program graph, int id, String output) {
      // Each connection on the named output becomes a Step. The Step keeps the target input pin
      // name, so ONCE can tell a reset from a trigger.
      return graph.outputs(id, output).stream().map(c -> new FlowEngine.Step(c.from(), c.output(), c.to(), c.input())).toList();
   }

   private static void traceMove(FlowEngine.Context ctx, Program.Node move, TransferEngine.Result result) {
      // Records one trace event per transfer batch, and only while tracing is on.
      if (ctx.tracing && result.moved() > 0) {
         for (TransferEngine.TransferBatch batch : result.batches()) {
            ctx.controller
               .recordTrace(
                  LiveTrace.Event.move(move.id, batch.destinationId(), batch.amount(), batch.item(), batch.sourceLabel(), batch.destinationLabel())
               );
         }
      }
   }

   private static void traceResource(FlowEngine.Context ctx, Program.Node move, ResourceFlowEngine.Result result) {
      // The callers invoke this only after a positive move. Batch amounts are capped at
      // Integer.MAX_VALUE for the trace event.
      if (ctx.tracing) {
         for (ResourceFlowEngine.Batch batch : result.batches()) {
            ctx.controller
               .recordTrace(
                  LiveTrace.Event.resource(
                     move.id,
                     batch.destinationId(),
                     (int)Math.min(Integer.MAX_VALUE, batch.amount()),
                     batch.resource(),
                     batch.source(),
                     batch.destination()
                  )
               );
         }
      }
   }

   private static void push(Deque<FlowEngine.Step> pending, List<FlowEngine.Step> steps) {
      // The check counts the current stack plus the whole new list. An oversized list is rejected
      // as a whole, and none of its steps are pushed.
      if (pending.size() + steps.size() > OPERATION_BUDGET) {
         throw new IllegalArgumentException("Execution queue budget exceeded");
      } else {
         // Pushed in reverse so the first step is popped first
         for (int i = steps.size() - 1; i >= 0; i--) {
            pending.push(steps.get(i));
         }
      }
   }

   /**
    * Returns the node feeding the pin. The result is null when the pin is unconnected or when the
    * source node is missing.
    */
   private static Program.Node connected(Program graph, Program.Node node, String pin) {
      Program.Connection c = graph.input(node.id, pin);
      return c == null ? null : graph.node(c.from());
   }

   /**
    * The fallback is used only when the pin has no link. A linked pin must evaluate to NUMBER, so
    * a SIGNAL value arriving here is rejected.
    */
   private static long readNumber(FlowEngine.Context ctx, Program.Node node, String pin, long fallback) {
      Program.Connection c = ctx.graph.input(node.id, pin);
      if (c == null) {
         return fallback;
      } else {
         FlowEngine.Value value = evaluate(ctx, c.from(), c.output());
         if (value.type != Program.PinType.NUMBER) {
            throw new IllegalArgumentException("Expected Number at " + pin);
         } else {
            return value.number;
         }
      }
   }

   /**
    * Same contract as readNumber, but a linked pin must evaluate to BOOLEAN.
    */
   private static boolean readBoolean(FlowEngine.Context ctx, Program.Node node, String pin, boolean fallback) {
      Program.Connection c = ctx.graph.input(node.id, pin);
      if (c == null) {
         return fallback;
      } else {
         FlowEngine.Value value = evaluate(ctx, c.from(), c.output());
         if (value.type != Program.PinType.BOOLEAN) {
            throw new IllegalArgumentException("Expected Boolean at " + pin);
         } else {
            return value.bool;
         }
      }
   }

   /**
    * Addon nodes bypass the cycle guard and the operation counter, and their value comes from
    * NodeWorksValues. Boolean becomes a bool Value and any Number becomes a long through
    * longValue, so 2.9 gives 2. Any other result throws.
    */
   private static FlowEngine.Value evaluate(FlowEngine.Context ctx, int id, String output) {
      Program.Node node = ctx.graph.node(id);
      if (node == null) {
         throw new IllegalArgumentException("Missing data node #" + id);
      } else if (node.typeId != null) {
         NodeDefinition definition = NodeWorksRegistry.providerFor(node)
            .orElseThrow(() -> new IllegalArgumentException("Missing NodeWorks provider: " + node.typeId));
         Set<ResourceLocation> missing = NodeWorksCapabilities.missing(ctx.controller, definition);
         if (!missing.isEmpty()) {
            throw new IllegalArgumentException("Missing Capability: " + missing);
         } else {
            Object extensionValue = NodeWorksValues.evaluate(ctx.graph, id, output);
            if (extensionValue instanceof Boolean flag) {
               return FlowEngine.Value.bool(flag);
            } else if (extensionValue instanceof Number number) {
               return FlowEngine.Value.number(number.longValue());
            } else {
               throw new IllegalArgumentException("Addon value is not a controller Number/Boolean: " + node.typeId);
            }
         }
      } else {
         // The key combines node id and output name. visiting holds only the keys on the current
         // recursion path, and finally removes each one. A node read twice along different paths
         // is allowed, and only a real loop back into itself throws.
         String key = id + ":" + output;
         if (!ctx.visiting.add(key)) {
            throw new IllegalArgumentException("Data cycle at node #" + id);
         } else {
            FlowEngine.Value value;
            try {
               ctx.operation(id);
               switch (node.kind) {
                  case MOVE:
                     // A Move's outputs exist only after that Move ran earlier in this same run.
                     // In a fresh inspection Context they are always missing.
                     TransferEngine.Result move = ctx.moveResults.get(node.id);
                     if (move == null) {
                        throw new IllegalArgumentException("Move result unavailable before execution: #" + node.id);
                     }

                     // The "moved" output yields a number. Any other output name yields the
                     // success flag.
                     value = output.equals("moved") ? FlowEngine.Value.number(move.moved()) : FlowEngine.Value.bool(move.success());
                     break;
                  case MOVE_RESOURCE:
                     ResourceFlowEngine.Result resource = ctx.resourceResults.get(node.id);
                     if (resource == null) {
                        throw new IllegalArgumentException("Move result unavailable before execution: #" + node.id);
                     }

                     value = output.equals("moved") ? FlowEngine.Value.number(resource.moved()) : FlowEngine.Value.bool(resource.success());
                     break;
                  case ADD:
                  case SUBTRACT:
                  case MULTIPLY:
                  case DIVIDE:
                  case MINIMUM:
                  case MAXIMUM:
                     // Both operands share numberValue as their fallback. ADD with numberValue 3
                     // and nothing linked gives 6.
                     long a = readNumber(ctx, node, "a", node.numberValue);
                     long b = readNumber(ctx, node, "b", node.numberValue);

                     try {
                        // The exact operations throw ArithmeticException on overflow, and the
                        // catch turns it into an error naming the node. Long.MIN_VALUE / -1 is
                        // checked by hand because plain long division overflows without throwing.
                        // Division truncates toward zero, so -7 / 2 gives -3.
                        value = FlowEngine.Value.number(switch (node.kind) {
                           case ADD -> Math.addExact(a, b);
                           case SUBTRACT -> Math.subtractExact(a, b);
                           case MULTIPLY -> Math.multiplyExact(a, b);
                           case DIVIDE -> {
                              if (b == 0L) {
                                 // This IllegalArgumentException is not an ArithmeticException, so
                                 // it passes the catch below with its own message.
                                 throw new IllegalArgumentException("Divide by zero");
                              } else {
                                 if (a == Long.MIN_VALUE && b == -1L) {
                                    throw new ArithmeticException("Number overflow");
                                 }

                                 yield a / b;
                              }
                           }
                           case MINIMUM -> Math.min(a, b);
                           case MAXIMUM -> Math.max(a, b);
                           default -> throw new IllegalStateException();
                        });
                        break;
                     } catch (ArithmeticException error) {
                        throw new IllegalArgumentException("Number overflow at node #" + node.id);
                     }
                  case NUMBER:
                     // The cases that return directly still run the finally block, so their
                     // visiting key is always removed.
                     return FlowEngine.Value.number(node.numberValue);
                  case BOOLEAN:
                     return FlowEngine.Value.bool(node.booleanValue);
                  case AND:
                     // && short-circuits, so b is not evaluated when a is false. Errors on b's
                     // inputs do not surface, and b costs no operations.
                     return FlowEngine.Value.bool(readBoolean(ctx, node, "a", node.booleanValue) && readBoolean(ctx, node, "b", node.booleanValue));
                  case OR:
                     return FlowEngine.Value.bool(readBoolean(ctx, node, "a", node.booleanValue) || readBoolean(ctx, node, "b", node.booleanValue));
                  case NOT:
                     return FlowEngine.Value.bool(!readBoolean(ctx, node, "value", node.booleanValue));
                  case COMPARE:
                     long left = readNumber(ctx, node, "a", node.numberValue);
                     long right = readNumber(ctx, node, "b", node.numberValue);
                     return FlowEngine.Value.bool(switch (node.compareOp) {
                        case EQ -> left == right;
                        case NE -> left != right;
                        case LT -> left < right;
                        case LE -> left <= right;
                        case GT -> left > right;
                        case GE -> left >= right;
                     });
                  case CLAMP:
                     long clampValue = readNumber(ctx, node, "value", node.numberValue);
                     long minimum = readNumber(ctx, node, "min", node.numberValue);
                     long maximum = readNumber(ctx, node, "max", node.numberValue);
                     // Math.clamp would also reject this order, but the explicit check gives a
                     // readable message.
                     if (minimum > maximum) {
                        throw new IllegalArgumentException("Clamp minimum exceeds maximum");
                     }

                     return FlowEngine.Value.number(Math.clamp(clampValue, minimum, maximum));
                  case COUNT_ITEMS:
                     return FlowEngine.Value.number(count(ctx, node));
                  case HAS_ITEMS:
                     // Unlinked, the threshold is numberValue raised to at least 1. A linked value
                     // below 1 is rejected.
                     long needed = readNumber(ctx, node, "amount", Math.max(1L, node.numberValue));
                     if (needed < 1L) {
                        throw new IllegalArgumentException("Has Items amount must be positive");
                     }

                     return FlowEngine.Value.bool(count(ctx, node) >= needed);
                  case IS_EMPTY:
                     return FlowEngine.Value.bool(count(ctx, node) == 0L);
                  case IS_FULL:
                     // Full means the labelled inventory has no room for the filter's single item.
                     // The result therefore depends on that item.
                     return FlowEngine.Value.bool(space(ctx, node) == 0L);
                  case FREE_SPACE:
                     return FlowEngine.Value.number(space(ctx, node));
                  case GET_VARIABLE:
                     return getVariable(ctx, node);
                  case RESOURCE_QUERY:
                     return FlowEngine.Value.number(ResourceTelemetry.query(ctx.controller, node));
                  case REDSTONE_INPUT:
                     int strength = physicalInput(ctx, node);
                     if (output.equals("powered")) {
                        return FlowEngine.Value.bool(strength > 0);
                     }

                     // The "powered" output gives a boolean, "signal" gives a SIGNAL value, and
                     // any other output gives a plain number. Only the redstone output's "signal"
                     // pin accepts the SIGNAL type.
                     return output.equals("signal") ? FlowEngine.Value.signal(strength) : FlowEngine.Value.number(strength);
                  case READ_SIGNAL:
                     // A channel that was never set reads as 0.
                     int channelStrength = ctx.controller.signalChannels.getOrDefault(node.channelName, 0);
                     if (output.equals("active")) {
                        return FlowEngine.Value.bool(channelStrength > 0);
                     }

                     return output.equals("signal") ? FlowEngine.Value.signal(channelStrength) : FlowEngine.Value.number(channelStrength);
                  default:
                     throw new IllegalArgumentException("Node has no data value: " + node.kind);
               }
            } finally {
               ctx.visiting.remove(key);
            }

            return value;
         }
      }
   }

   /**
    * Uses a fresh Context, so Move results from earlier runs are not visible. AND and OR mirror
    * evaluate's short-circuit and report the unevaluated operand as "skipped".
    */
   public static List<String> inspectData(ControllerEntity controller, int nodeId, CableNetwork network) {
      Program.Node node = controller.program.node(nodeId);
      if (node == null) {
         throw new IllegalArgumentException("Missing selected node");
      } else {
         FlowEngine.Context ctx = new FlowEngine.Context(controller, (ServerLevel)controller.getLevel(), network);
         return switch (node.kind) {
            case AND -> {
               boolean a = readBoolean(ctx, node, "a", node.booleanValue);
               if (!a) {
                  yield List.of("A: false", "B: skipped", "Result: false");
               }

               boolean b = readBoolean(ctx, node, "b", node.booleanValue);
               yield List.of("A: true", "B: " + b, "Result: " + b);
            }
            case OR -> {
               boolean a = readBoolean(ctx, node, "a", node.booleanValue);
               if (a) {
                  yield List.of("A: true", "B: skipped", "Result: true");
               }

               boolean b = readBoolean(ctx, node, "b", node.booleanValue);
               yield List.of("A: false", "B: " + b, "Result: " + b);
            }
            case NOT -> {
               boolean input = readBoolean(ctx, node, "value", node.booleanValue);
               yield List.of("Input: " + input, "Result: " + !input);
            }
            case COMPARE -> {
               long a = readNumber(ctx, node, "a", node.numberValue);
               long b = readNumber(ctx, node, "b", node.numberValue);
               boolean result = switch (node.compareOp) {
                  case EQ -> a == b;
                  case NE -> a != b;
                  case LT -> a < b;
                  case LE -> a <= b;
                  case GT -> a > b;
                  case GE -> a >= b;
               };
               yield List.of("A: " + a, "B: " + b, a + " " + node.compareOp + " " + b + " = " + result);
            }
            // For these kinds, evaluate ignores the output name, so "value" serves only as the
            // cycle-guard key.
            case IS_FULL -> List.of("Result: " + evaluate(ctx, node.id, "value").bool);
            case FREE_SPACE -> List.of("Free Space: " + evaluate(ctx, node.id, "value").number);
            default -> throw new IllegalArgumentException("Selected node has no inspectable data value");
         };
      }
   }

   /**
    * Passes a null network. Context.network() fetches the controller's network only if a query
    * inside the evaluation needs one.
    */
   public static long inspectNumberInput(ControllerEntity controller, int nodeId, String pin, long fallback) {
      Program.Node node = controller.program.node(nodeId);
      if (node == null) {
         throw new IllegalArgumentException("Missing selected node");
      } else {
         return readNumber(new FlowEngine.Context(controller, (ServerLevel)controller.getLevel(), null), node, pin, fallback);
      }
   }

   private static Program.AccessSide querySide(FlowEngine.Context ctx, Program.Node node) {
      Program.Node source = connected(ctx.graph, node, "side");
      // Uses the linked node's configured side field without evaluating it. With nothing linked,
      // this node's own side applies.
      return source == null ? node.side : source.side;
   }

   private static Predicate<ItemStack> queryFilter(FlowEngine.Context ctx, Program.Node node) {
      Program.Node source = connected(ctx.graph, node, "filter");
      // With no filter linked, every stack counts.
      return source == null ? i -> true : Filters.compile(source);
   }

   private static long count(FlowEngine.Context ctx, Program.Node node) {
      return InventoryQueries.count(ctx.level, ctx.network(), node.inventoryLabel, querySide(ctx, node), queryFilter(ctx, node));
   }

   /**
    * Capacity needs a concrete item. EXACT uses its value, and LIST must hold exactly one item. An
    * id that cannot be parsed, or is not a registered item, throws.
    */
   private static long space(FlowEngine.Context ctx, Program.Node node) {
      Program.Node filter = connected(ctx.graph, node, "filter");
      if (filter == null) {
         throw new IllegalArgumentException(node.kind + " requires an Exact Item or one-item List filter");
      } else {
         String id;
         switch (filter.kind) {
            case EXACT:
               id = filter.value;
               break;
            case LIST:
               if (filter.items.size() != 1) {
                  throw new IllegalArgumentException("Capacity needs exactly one item in List");
               }

               id = filter.items.getFirst();
               break;
            default:
               throw new IllegalArgumentException("Capacity needs an exact item context");
         }

         ResourceLocation rid = ResourceLocation.tryParse(id);
         if (rid != null && BuiltInRegistries.ITEM.containsKey(rid)) {
            return InventoryQueries.freeSpace(
               ctx.level, ctx.network(), node.inventoryLabel, querySide(ctx, node), new ItemStack(BuiltInRegistries.ITEM.get(rid))
            );
         } else {
            throw new IllegalArgumentException("Unknown capacity item: " + id);
         }
      }
   }

   private static Program.Variable variable(FlowEngine.Context ctx, Program.Node node) {
      // Both name and type must match, and the first match in declaration order wins.
      return ctx.graph
         .variables
         .stream()
         .filter(v -> v.name().equals(node.variableName) && v.type() == node.variableType)
         .findFirst()
         .orElseThrow(() -> new IllegalArgumentException("Missing variable: " + node.variableName));
   }

   private static FlowEngine.Value getVariable(FlowEngine.Context ctx, Program.Node node) {
      Program.Variable variable = variable(ctx, node);
      // A variable never written in the controller reads as its declared initial value.
      return variable.type() == Program.VariableType.NUMBER
         ? FlowEngine.Value.number(ctx.controller.numberVariables.getOrDefault(variable.name(), variable.initialNumber()))
         : FlowEngine.Value.bool(ctx.controller.booleanVariables.getOrDefault(variable.name(), variable.initialBoolean()));
   }

   private static void setVariable(FlowEngine.Context ctx, Program.Node node) {
      Program.Variable variable = variable(ctx, node);
      if (variable.type() == Program.VariableType.NUMBER) {
         // The value is type-checked by readNumber or readBoolean, so a mismatched link throws
         // before anything is stored.
         ctx.controller.numberVariables.put(variable.name(), readNumber(ctx, node, "value", node.numberValue));
      } else {
         ctx.controller.booleanVariables.put(variable.name(), readBoolean(ctx, node, "value", node.booleanValue));
      }
   }

   private static String debugValue(FlowEngine.Context ctx, Program.Node node) {
      // The number pin takes priority over the boolean pin. With neither linked, the text is
      // "triggered".
      if (ctx.graph.input(node.id, "number") != null) {
         return Long.toString(readNumber(ctx, node, "number", 0L));
      } else {
         return ctx.graph.input(node.id, "boolean") != null ? Boolean.toString(readBoolean(ctx, node, "boolean", false)) : "triggered";
      }
   }

   private static int physicalInput(FlowEngine.Context ctx, Program.Node node) {
      // A blank or unknown label reads as 0 rather than as an error.
      if (node.inventoryLabel.isBlank()) {
         return 0;
      } else {
         List<CableNetwork.Device> devices = ctx.network().devicesFor(node.inventoryLabel);
         if (devices == null) {
            return 0;
         } else {
            int strength = 0;

            for (CableNetwork.Device device : devices) {
               // Devices in unloaded chunks are skipped. The result is the strongest signal over
               // all devices and the sides checked.
               if (ctx.level.hasChunkAt(device.pos())) {
                  if (node.side == Program.AccessSide.AUTO) {
                     for (Direction side : Direction.values()) {
                        strength = Math.max(strength, ctx.level.getSignal(device.pos(), side));
                     }
                  } else {
                     for (Program.AccessSide side : Program.selectedSides(node.side, node.sides)) {
                        // Maps each chosen side to the Direction constant with the same name.
                        strength = Math.max(strength, ctx.level.getSignal(device.pos(), Direction.valueOf(side.name())));
                     }
                  }
               }
            }

            return strength;
         }
      }
   }

   private static int writePhysicalOutput(FlowEngine.Context ctx, Program.Node node) {
      Program.Connection signal = ctx.graph.input(node.id, "signal");
      int strength;
      // A linked "signal" pin takes priority and must carry a SIGNAL value. It is cast to int,
      // then clamped into 0..15.
      if (signal != null) {
         FlowEngine.Value value = evaluate(ctx, signal.from(), signal.output());
         if (value.type != Program.PinType.SIGNAL) {
            throw new IllegalArgumentException("Expected Signal");
         }

         strength = Math.clamp((int)value.number, 0, 15);
      } else {
         strength = Math.clamp(readNumber(ctx, node, "strength", node.numberValue), 0, 15);
      }

      if (node.inventoryLabel.isBlank()) {
         return strength;
      } else {
         List<CableNetwork.Device> devices = ctx.network().devicesFor(node.inventoryLabel);
         // Unlike physicalInput, an unknown label is an error here.
         if (devices == null) {
            throw new IllegalArgumentException("Missing redstone output label: " + node.inventoryLabel);
         } else {
            // Tracks whether any writable target was reached, so a label with no usable block
            // fails below.
            boolean found = false;

            for (CableNetwork.Device device : devices) {
               BlockState state = ctx.level.getBlockState(device.pos());
               if (CableRoutes.isCable(state)) {
                  found = true;
                  // Writes only when the value differs, which avoids block updates that change
                  // nothing.
                  if (state.getValue(OmniCableBlock.SIGNAL) != strength) {
                     ctx.level.setBlockAndUpdate(device.pos(), state.setValue(OmniCableBlock.SIGNAL, strength));
                  }
               } else if (RedstoneEndpoints.accepts(state)) {
                  // For a receiver block, the output goes to adjacent cables that belong to this
                  // network, limited to the chosen sides unless the side is AUTO.
                  for (Direction side : Direction.values()) {
                     if (node.side == Program.AccessSide.AUTO || Program.selectedSides(node.side, node.sides).contains(Program.AccessSide.valueOf(side.name()))) {
                        BlockPos cablePosition = device.pos().relative(side);
                        BlockState cableState = ctx.level.getBlockState(cablePosition);
                        // Only cables that are members of this network are written, so a
                        // neighbouring cable from another network stays untouched.
                        if (ctx.network().members.contains(cablePosition) && CableRoutes.isCable(cableState)) {
                           found = true;
                           if (cableState.getValue(OmniCableBlock.SIGNAL) != strength) {
                              ctx.level.setBlockAndUpdate(cablePosition, cableState.setValue(OmniCableBlock.SIGNAL, strength));
                           }
                        }
                     }
                  }
               } else if (ctx.level.getBlockEntity(device.pos()) instanceof CableCellEntity cable && cable.has(ctx.controller.cableColor)) {
                  found = true;
                  // Each face is one bit, indexed by Direction ordinal, so 63 sets all six bits.
                  // For chosen sides, NORTH (ordinal 2) gives 1 << 2 = 4, and NORTH with UP gives 4 + 2 = 6.
                  int faces = node.side == Program.AccessSide.AUTO ? 63 : Program.selectedSides(node.side, node.sides).stream().mapToInt(side -> 1 << Direction.valueOf(side.name()).ordinal()).sum();
                  // Drives only the controller's cable colour on this cell, on the faces selected
                  // above.
                  cable.signal(ctx.controller.cableColor, strength, faces);
               }
            }

            if (!found) {
               throw new IllegalArgumentException("Redstone output needs a labeled cable or connected redstone receiver");
            } else {
               return strength;
            }
         }
      }
   }

   /**
    * Per-run state, built anew for each execute or inspection call. network may start null and is
    * resolved lazily. moveResults and resourceResults hold results from this run only. visiting is
    * the data cycle guard. operations counts exec steps plus data evaluations.
    */
   private static final class Context {
      final ControllerEntity controller;
      final ServerLevel level;
      CableNetwork network;
      final Program graph;
      final boolean tracing;
      final Map<Integer, TransferEngine.Result> moveResults = new HashMap<>();
      final Map<Integer, ResourceFlowEngine.Result> resourceResults = new HashMap<>();
      final Set<String> visiting = new HashSet<>();
      int operations;

      Context(ControllerEntity controller, ServerLevel level, CableNetwork network) {
         this.controller = controller;
         this.level = level;
         this.network = network;
         this.graph = controller.program;
         this.tracing = controller.traceEnabled();
      }

      /**
       * Resolves the network from the controller the first time it is needed and keeps it for the
       * rest of the run.
       */
      CableNetwork network() {
         if (this.network == null) {
            this.network = this.controller.network();
         }

         return this.network;
      }

      /**
       * Uses a pre-increment, so calls 1 through 512 pass and call 513 throws.
       */
      void operation(int node) {
         if (++this.operations > OPERATION_BUDGET) {
            throw new IllegalArgumentException("Execution budget exceeded near node #" + node);
         }
      }
   }

   /**
    * from and output identify the link that caused the step, and are used for traces. input is the
    * pin entered on the target, which ONCE uses to spot "reset".
    */
   private record Step(int from, String output, int node, String input) {
   }

   /**
    * A tagged value. number serves both NUMBER and SIGNAL, and bool is meaningful only for
    * BOOLEAN. Readers check type before using either field.
    */
   private record Value(Program.PinType type, long number, boolean bool) {
      static FlowEngine.Value number(long value) {
         return new FlowEngine.Value(Program.PinType.NUMBER, value, false);
      }

      static FlowEngine.Value bool(boolean value) {
         return new FlowEngine.Value(Program.PinType.BOOLEAN, 0L, value);
      }

      static FlowEngine.Value signal(long value) {
         return new FlowEngine.Value(Program.PinType.SIGNAL, value, false);
      }
   }
}
