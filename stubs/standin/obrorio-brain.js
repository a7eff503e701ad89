// Stand-in for the server's flow script (asset "event_handler_js"), run by the SDK's FlowEngine.
// get_current_flow_android: the flows the config holds for the event (for "rewards": the config's
// rewards section, shown at its "page"; its "url" is the ack), minus those marked
// is_available:false and those for another currency than the event's "currency" parameter; several
// become an offer list, one is the flow itself, none is an error.
// on_state_change_android: the player state changed, so every configured event is recalculated.
function input_of(id) {
  return JSON.parse(Android.getInputParams(id))[0];
}

function get_current_flow_android(id) {
  var input = input_of(id);
  var events = input.config.events || {};
  var event = input.event.name === "rewards" ? input.config.rewards : events[input.event.name];
  var params = (input.event.info && input.event.info.info) || {};
  var found = [];
  if (event && event.flows) {
    for (var name in event.flows) {
      var flow = event.flows[name];
      if (flow.is_available === false) continue;
      if (flow.currency && params.currency && flow.currency !== params.currency) continue;
      flow.name = name;
      if (flow.page) flow.url = flow.page;
      found.push(flow);
    }
  }
  var output;
  if (found.length === 0) {
    output = {error: "no flow for " + input.event.name};
  } else if (found.length === 1) {
    output = found[0];
  } else {
    output = {native_api_offers: found};
  }
  console.log("I flow for " + input.event.name + ": " + found.length);
  Android.onResult(id, JSON.stringify({output: output}));
}

function on_state_change_android(id) {
  var input = input_of(id);
  var names = [];
  for (var name in (input.config.events || {})) names.push(name);
  Android.onResult(id, JSON.stringify({output: {}, dirty_events: names}));
}
