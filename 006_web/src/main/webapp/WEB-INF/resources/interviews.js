/*
 * The plain client of the web interview: shows the screen JSON of the page as a form and posts
 * the answers back to the screen's jsonInvestigateUri (operation "submit", "navigate", "exit",
 * "restart"), then shows the screen that comes back. It also shows the checkpoint dialog and
 * fatal errors.
 */
(function () {
  'use strict';

  var root = document.getElementById('opa-interview');
  var page = JSON.parse(document.getElementById('opa-page-json').textContent);
  var messages = page.messageProperties || {};
  var current = null;
  var fields = [];
  var inputs = {};
  var entered = {};
  var newInstances = 0;

  function msg(key, text) {
    return typeof messages[key] === 'string' && messages[key].indexOf('$') < 0 ? messages[key] : text;
  }

  function el(tag, attrs, text) {
    var e = document.createElement(tag);
    for (var k in (attrs || {})) {
      if (attrs[k] !== null && attrs[k] !== undefined) { e.setAttribute(k, attrs[k]); }
    }
    if (text !== undefined && text !== null) { e.textContent = text; }
    return e;
  }

  function button(text, onClick, cls) {
    var b = el('button', { type: 'button', 'class': cls || 'opa-button' }, text);
    b.addEventListener('click', onClick);
    return b;
  }

  function applyStyle(style) {
    if (!style) { return; }
    var s = document.documentElement.style;
    if (style.fontFamily) { s.setProperty('--opa-font', style.fontFamily); }
    if (style.fontSize) { s.setProperty('--opa-font-size', style.fontSize); }
    if (style.textColor) { s.setProperty('--opa-text', style.textColor); }
    if (style.backgroundColor) { s.setProperty('--opa-background', style.backgroundColor); }
    if (style.accentColor) { s.setProperty('--opa-accent', style.accentColor); }
    if (style.errorColor) { s.setProperty('--opa-error', style.errorColor); }
    if (style.warningColor) { s.setProperty('--opa-warning', style.warningColor); }
  }

  function messageList(items, cls) {
    var ul = el('ul', { 'class': cls });
    (items || []).forEach(function (m) { ul.appendChild(el('li', null, m.message)); });
    return ul;
  }

  function query(params) {
    return Object.keys(params).map(function (k) {
      return encodeURIComponent(k) + '=' + encodeURIComponent(params[k]);
    }).join('&');
  }

  function showCheckpointDialog(json) {
    var p = json.startSessionParams;
    root.appendChild(el('h1', null, msg('checkpoint-title', 'Resume your saved interview?')));
    if (json.wasFailedResume) {
      root.appendChild(el('p', { 'class': 'opa-errors' }, msg('checkpoint-failed', 'The saved interview could not be resumed.')));
    }
    root.appendChild(el('p', null, msg('checkpoint-text', 'You saved this interview before. You can go on from where you left it, or start again.')));
    var resume = Object.assign({}, p.resumeCpParams, { __CHECKPOINT_ACTION: 'resume' });
    var bar = el('div', { 'class': 'opa-buttons' });
    bar.appendChild(button(msg('checkpoint-resume', 'Resume'), function () { location.href = p.reqUrl + '?' + query(resume); }));
    bar.appendChild(button(msg('checkpoint-ignore', 'Start again'), function () { location.href = p.reqUrl + '?' + query(p.ignoreCpParams); }, 'opa-button opa-secondary'));
    root.appendChild(bar);
  }

  /* The instance object of the data being built, created on first use. */
  function instanceOf(data, ctx, parent) {
    var ent = data[ctx.entityId] || (data[ctx.entityId] = {});
    var inst = ent[ctx.instanceId];
    if (!inst) {
      inst = ent[ctx.instanceId] = { entityId: ctx.entityId, instanceId: ctx.instanceId, attributes: [], relationships: [] };
    }
    if (parent && ctx.entityId !== 'global') { inst.parentId = { entityId: parent.entityId, instanceId: parent.instanceId }; }
    return inst;
  }

  function controlErrors(ctrl, json) {
    return (json.errors || []).filter(function (e) {
      return (e.controlId && e.controlId === ctrl.id) ||
        (e.attributeId && e.attributeId === ctrl.attributeId && ctrl.context &&
         e.entityId === ctrl.context.entityId && e.entityInstanceId === ctrl.context.instanceId);
    });
  }

  function toValue(ctrl, text) {
    if (text === '') { return null; }
    if (ctrl.dataType === 'number' || ctrl.dataType === 'currency') {
      var n = Number(text);
      return isNaN(n) ? text : n;
    }
    if (ctrl.dataType === 'datetime' && text.length === 16) { return text + ':00'; }
    if (ctrl.dataType === 'time of day' && text.length === 5) { return text + ':00'; }
    return text;
  }

  function inputFor(ctrl) {
    var value = ctrl.value === null || typeof ctrl.value === 'object' ? '' : String(ctrl.value);
    var input;
    if (ctrl.options) {
      input = el('select');
      input.appendChild(el('option', { value: '' }, ''));
      ctrl.options.filter(function (o) { return o.isVisible !== false; }).forEach(function (o) {
        var v = o.value === null ? '' : String(o.value);
        var opt = el('option', { value: v }, o.text);
        if (v === value) { opt.selected = true; }
        input.appendChild(opt);
      });
      return input;
    }
    if (ctrl.dataType === 'boolean') {
      input = el('select');
      [['', ''], ['true', msg('yes', 'Yes')], ['false', msg('no', 'No')]].forEach(function (o) {
        var opt = el('option', { value: o[0] }, o[1]);
        if (o[0] === value) { opt.selected = true; }
        input.appendChild(opt);
      });
      return input;
    }
    var types = { date: 'date', datetime: 'datetime-local', 'time of day': 'time' };
    if (ctrl.dataType === 'text' && ctrl.inputType === 'TextArea') {
      input = el('textarea', { rows: ctrl.multiLineRows || 5 });
      input.value = value;
      return input;
    }
    input = el('input', { type: types[ctrl.dataType] || 'text', inputmode: ctrl.dataType === 'number' || ctrl.dataType === 'currency' ? 'decimal' : null });
    input.value = ctrl.dataType === 'datetime' ? value.substring(0, 16) : value;
    return input;
  }

  function renderInput(ctrl, json, parent) {
    var row = el('div', { 'class': 'opa-question' });
    var id = 'opa-' + ctrl.id;
    if (!ctrl.hideCaption) {
      row.appendChild(el('label', { 'for': id }, ctrl.text + (ctrl.isMandatory ? ' *' : '')));
    }
    if (!ctrl.isEditable) {
      row.appendChild(el('span', { 'class': 'opa-value', id: id }, ctrl.value === null ? '' : String(ctrl.value)));
      return row;
    }
    var input = inputFor(ctrl);
    input.id = id;
    if (entered[ctrl.id] !== undefined) { input.value = entered[ctrl.id]; }
    inputs[ctrl.id] = input;
    row.appendChild(input);
    if (ctrl.hintText) { row.appendChild(el('div', { 'class': 'opa-hint' }, ctrl.hintText)); }
    fields.push(function (data) {
      instanceOf(data, ctrl.context, parent).attributes.push({ attributeId: ctrl.attributeId, value: toValue(ctrl, input.value) });
    });
    return row;
  }

  function renderAttachment(ctrl, parent) {
    var box = el('fieldset', { 'class': 'opa-attachments' });
    box.appendChild(el('legend', null, ctrl.text + (ctrl.isMandatory ? ' *' : '')));
    var kept = ctrl.files.map(function (f) { return { id: f.id }; });
    var list = el('ul');
    ctrl.files.forEach(function (f, i) {
      var li = el('li');
      li.appendChild(f.url ? el('a', { href: f.url }, f.fileName) : el('span', null, f.fileName));
      if (ctrl.isEditable) {
        li.appendChild(button(msg('remove', 'Remove'), function () { kept[i] = null; li.remove(); }, 'opa-link'));
      }
      list.appendChild(li);
    });
    box.appendChild(list);
    if (!ctrl.isEditable) { return box; }
    var input = el('input', { type: 'file', multiple: 'multiple' });
    box.appendChild(input);
    fields.push(function (data, pending) {
      var files = kept.filter(function (f) { return f; });
      var inst = instanceOf(data, ctrl.context, parent);
      inst.attachments = inst.attachments || {};
      inst.attachments[ctrl.uploadGroup] = files;
      Array.prototype.forEach.call(input.files, function (file) {
        pending.push(new Promise(function (resolve) {
          var reader = new FileReader();
          reader.onload = function () {
            files.push({ fileName: file.name, data: String(reader.result).split(',')[1] });
            resolve();
          };
          reader.readAsDataURL(file);
        }));
      });
    });
    return box;
  }

  function renderCollect(ctrl, json) {
    var box = el('fieldset', { 'class': 'opa-collect' });
    box.appendChild(el('legend', null, ctrl.text));
    var list = el('div');
    var ids = [];
    function addInstance(inst) {
      var item = el('div', { 'class': 'opa-instance' });
      var before = fields.length;
      ids.push(inst.context.instanceId);
      renderControls(inst.controls || [], item, json, ctrl.context);
      fields.slice(before).forEach(function (f) { f.instance = inst.context.instanceId; });
      if (ctrl.showAddRemoveButtons) {
        item.appendChild(button(ctrl.removeInstanceButtonText || msg('remove', 'Remove'), function () {
          ids.splice(ids.indexOf(inst.context.instanceId), 1);
          fields = fields.filter(function (f) { return f.instance !== inst.context.instanceId; });
          item.remove();
        }, 'opa-link'));
      }
      list.appendChild(item);
    }
    ctrl.instances.forEach(addInstance);
    box.appendChild(list);
    if (ctrl.showAddRemoveButtons && ctrl.templateInstance) {
      box.appendChild(button(ctrl.addInstanceButtonText || msg('add', 'Add'), function () {
        var name = 'new' + (++newInstances) + '_' + Date.now();
        addInstance(JSON.parse(JSON.stringify(ctrl.templateInstance).split('##Template##').join(name)));
      }, 'opa-button opa-secondary'));
    }
    fields.push(function (data) {
      instanceOf(data, ctrl.context).relationships.push({ relationshipId: ctrl.relationshipId, targets: ids.slice() });
    });
    return box;
  }

  function renderControl(ctrl, json, parent) {
    if (ctrl.isVisible === false) { return null; }
    var node;
    if (ctrl.attributeId && ctrl.dataType) {
      node = renderInput(ctrl, json, parent);
    } else if (ctrl.type === 'EntityCollect') {
      node = renderCollect(ctrl, json);
    } else if (ctrl.type === 'Attachment') {
      node = renderAttachment(ctrl, parent);
    } else if (ctrl.type === 'Document') {
      node = el('p', { 'class': 'opa-document' });
      node.appendChild(el('a', { href: ctrl.url, target: ctrl.disposition === 'Download' ? null : '_blank' }, ctrl.text));
    } else if (ctrl.type === 'Captcha') {
      node = el('div', { 'class': 'opa-question' });
      node.appendChild(el('label', null, ctrl.text));
      if (!ctrl.isComplete) {
        node.appendChild(el('img', { src: ctrl.imageUrl, alt: ctrl.text }));
        var answer = el('input', { type: 'text', autocomplete: 'off' });
        node.appendChild(answer);
        fields.push(function (data, pending, body) { body.captchaAnswers[ctrl.id] = answer.value; });
      }
    } else if (ctrl.type === 'Image') {
      node = ctrl.imageUrl ? el('img', { src: ctrl.imageUrl, alt: ctrl.text }) : null;
    } else if (ctrl.controls || ctrl.instances) {
      node = el('div', { 'class': 'opa-container' });
      if (ctrl.text) { node.appendChild(el('h2', null, ctrl.text)); }
      renderControls(ctrl.controls || ctrl.instances, node, json, parent);
    } else {
      node = el('p', { 'class': 'opa-label' }, ctrl.text);
    }
    if (node) {
      var errs = controlErrors(ctrl, json);
      if (errs.length) { node.appendChild(messageList(errs, 'opa-errors')); }
    }
    return node;
  }

  function renderControls(controls, into, json, parent) {
    controls.forEach(function (ctrl) {
      var node = renderControl(ctrl, json, parent);
      if (node) { into.appendChild(node); }
    });
  }

  function stagesOf(items, out) {
    (items || []).forEach(function (s) {
      if (s.type === 'folder') { stagesOf(s.items, out); } else { out.push(s); }
    });
    return out;
  }

  function post(operation, extra) {
    var body = Object.assign({ operation: operation, data: [], captchaAnswers: {} }, extra || {});
    var data = {};
    var pending = [];
    if (operation !== 'restart') {
      fields.forEach(function (f) { f(data, pending, body); });
    }
    return Promise.all(pending).then(function () {
      Object.keys(data).forEach(function (ent) {
        body.data.push({ entityId: ent, instances: Object.keys(data[ent]).map(function (k) { return data[ent][k]; }) });
      });
      return fetch(current.jsonInvestigateUri, {
        method: 'POST', credentials: 'same-origin',
        headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body)
      });
    }).then(function (r) { return r.json(); }).then(function (json) {
      if (json.location) {
        location.href = json.location;
        return;
      }
      if (!json.screen) {
        json = Object.assign({}, current, { errors: json.errors, warnings: json.warnings });
      }
      // a screen shown again keeps the answers given on it, which its data no longer holds
      entered = {};
      if (json.screen.id === current.screen.id && operation !== 'restart') {
        Object.keys(inputs).forEach(function (k) { entered[k] = inputs[k].value; });
      }
      render(json, operation === 'exit' ? json.dataSaved : undefined);
    });
  }

  function showScreen(json, saved) {
    var screen = json.screen;
    current = json;
    fields = [];
    inputs = {};
    document.title = screen.title;
    if (json.screenUri && history.replaceState) { history.replaceState(null, '', json.screenUri); }

    var stages = stagesOf(screen.stages, []);
    if (!screen.hideProgressStages && stages.length > 1) {
      var nav = el('ol', { 'class': 'opa-stages' });
      stages.forEach(function (s) {
        var li = el('li', { 'class': s.isCurrent ? 'opa-current' : null });
        if (!s.isCurrent && (s.isVisited || screen.isRandomAccess)) {
          li.appendChild(button(s.text, function () { post('navigate', { goalState: s.goalState }); }, 'opa-link'));
        } else {
          li.textContent = s.text;
        }
        nav.appendChild(li);
      });
      root.appendChild(nav);
    }

    root.appendChild(el('h1', null, screen.title));
    if (saved !== undefined) {
      root.appendChild(el('p', { 'class': 'opa-notice' }, saved ? msg('saved', 'Your answers are saved. You can resume them later from the start page.') : msg('not-saved', 'This interview can not be saved.')));
    }
    var general = (json.errors || []).filter(function (e) { return !e.attributeId && !e.controlId; });
    if (general.length) { root.appendChild(messageList(general, 'opa-errors')); }
    if (json.warnings && json.warnings.length) { root.appendChild(messageList(json.warnings, 'opa-warnings')); }

    var form = el('form', { 'class': 'opa-form', novalidate: 'novalidate' });
    form.addEventListener('submit', function (ev) { ev.preventDefault(); post('submit'); });
    renderControls(screen.controls, form, json, null);

    var bar = el('div', { 'class': 'opa-buttons' });
    var index = stages.map(function (s) { return s.isCurrent; }).indexOf(true);
    if (screen.hasBackButton && index > 0) {
      bar.appendChild(button(screen.backCaption || msg('back', 'Back'), function () {
        post('navigate', { goalState: stages[index - 1].goalState });
      }, 'opa-button opa-secondary'));
    }
    bar.appendChild(el('button', { type: 'submit', 'class': 'opa-button' }, screen.submitCaption || msg('next', 'Next')));
    bar.appendChild(button(screen.exitCaption || msg('save', 'Save'), function () {
      post('exit', { createCheckpoint: true, resumeOnCurrentScreen: true });
    }, 'opa-button opa-secondary'));
    if (screen.restartCaption) {
      bar.appendChild(button(screen.restartCaption, function () { post('restart'); }, 'opa-button opa-secondary'));
    }
    form.appendChild(bar);
    root.appendChild(form);
  }

  function render(json, saved) {
    root.textContent = '';
    if (json.isCheckpointDialog) {
      showCheckpointDialog(json);
    } else if (json.screen) {
      showScreen(json, saved);
    } else {
      root.appendChild(el('h1', null, msg('error-title', 'The interview can not be shown')));
      root.appendChild(messageList(json.errors, 'opa-errors'));
    }
  }

  applyStyle(page.interviewStyle);
  render(page);
})();
