// The questionnaire page's side of the bridge "MyCls" (es.zentevia.fragments.PhoneGapComunication):
// the functions the generated HTML of es.zentevia.preguntas calls, and those Flujo calls through
// javascript: URLs. Answers go to Java as MyCls.showValue(answer id, value).

// ---- Called from Java ----

/** Shows the page Flujo has just built. */
function inicializarForm() {
	$('#formulario').html(MyCls.generarDiv());
	window.scrollTo(0, 0);
}

/** Adds the questionnaire's own style sheet (a downloaded file), once. */
function loadCSS(ruta, vista) {
	if (!ruta || ruta == 'null' || document.getElementById('css' + vista))
		return;
	$('<link rel="stylesheet">').attr('id', 'css' + vista).attr('href', ruta.indexOf(':') < 0 ? 'file://' + ruta : ruta).appendTo('head');
}

function indiceRespondida(pubpr, obligatoria) {
	$('#indice' + pubpr).addClass('respondida').removeClass('obligatoria');
}

function indiceNoRespondida(pubpr, obligatoria) {
	$('#indice' + pubpr).removeClass('respondida').toggleClass('obligatoria', obligatoria);
}

/** The date chosen in the picker (DatePickerPlugin) for a date answer. */
function setFecha(id, fecha) {
	$('input[id="' + id + '"]').val(fecha);
	$('img[id="' + id + '"]').attr('src', 'img/calendario_64_verde.png');
	getValue(id, fecha);
}

function showDialogRegla(texto) {
	MyCls.launchPopup('', texto.replace(/<br>/g, '\n'), MyCls.getResourceString('btn_ok'), 0, '');
}

// ---- Answers ----

/**
 * Hands an answer to Java. A select answers with its chosen option (whose id is the answer's),
 * an ordering select with "label#position" (the label as written, spaces kept); a radio or
 * checkbox shows or hides the "other" text of its question's options.
 */
function getValue(id, value) {
	var el = document.getElementById(id);
	if (el && el.tagName == 'SELECT') {
		var op = el.options[el.selectedIndex];
		if ($(el).hasClass('ordenacion')) {
			value = op.textContent + '#' + op.value;
		} else {
			id = op.id;
			value = op.value;
		}
	} else if (el && (el.type == 'radio' || el.type == 'checkbox')) {
		var grupo = $('input[name="' + el.name + '"]').filter('[type="radio"],[type="checkbox"]');
		// a "clean" radio among checkboxes (or a checkbox after it) clears the other kind
		if (el.checked)
			grupo.not('[type="' + el.type + '"]').prop('checked', false);
		grupo.each(function () {
			$('[id="div1-' + this.id + '"], [id="div2-' + this.id + '"], [id="t-' + this.id + '"]').toggle(this.checked);
		});
	}
	MyCls.showValue(String(id), String(value));
}

/** Numbers whose total is shown under them (mlnum, template 2). */
function getValueSum(id, value) {
	getValue(id, value);
	var nombre = document.getElementById(id).name, total = 0;
	$('input[name="' + nombre + '"]').each(function () {
		var v = parseFloat(String(this.value).replace(',', '.'));
		if (!isNaN(v))
			total += v;
	});
	$('[id="total' + nombre + '"]').val(total);
}

var ultimaLista = 0;

/** The native list of a question's options (first element: the title); Java answers with getValue. */
function showlist(id, lista) {
	if (Date.now() - ultimaLista < 500)
		return;
	ultimaLista = Date.now();
	MyCls.showList(String(id), lista.join('#'));
}

/** A touch on a disabled select (the options open as a native list) reaches its own handler. */
function onTouchStart(e) {
	var s = $(e.target).closest('select')[0];
	if (s && s.disabled && s.ontouchstart)
		s.ontouchstart(e);
}

/** Rows that stand for a checkbox or radio (id "marca" + answer id). */
function marcarRespuestaColor() {
	$('[id^="marca"]').each(function () {
		var i = document.getElementById(this.id.substring(5));
		$(this).css('background-color', i && i.checked ? '#E6E6E6' : '');
	});
}

function marcarRespuestaCheck(pubrr, pubpr, clean) {
	var c = document.getElementById(pubrr);
	c.checked = c.type == 'radio' || !c.checked;
	if (c.checked)
		$('input[name="' + pubpr + '"]').not(c).filter(function () {
			return clean == 'true' || this.type == 'radio';
		}).prop('checked', false);
	getValue(pubrr, pubrr);
	marcarRespuestaColor();
}

function marcarRespuestaRadio(pubrr, pubpr) {
	document.getElementById(pubrr).checked = true;
	getValue(pubrr, pubrr);
	marcarRespuestaColor();
}

/** Matrix cells "row|answer": a checkbox image and its hidden state. */
function setValueCheck(id, pubrr, pubpr) {
	var h = document.getElementById('hidden' + id), on = h.value != 'true';
	h.value = on;
	document.getElementById(id).src = on ? 'img/check_on.png' : 'img/check_off.png';
	getValue(id, pubrr);
}

/** Matrix cells "row|answer": one radio image per row. */
function setValueRadio(id, pubrr, pubpr) {
	$('input[type="hidden"][name="' + pubpr + '"]').each(function () {
		var on = this.id == 'hidden' + id;
		this.value = on;
		document.getElementById(this.id.substring(6)).src = on ? 'img/radio_on.png' : 'img/radio_off.png';
	});
	getValue(id, pubrr);
}

/** Opens the native date/time picker on the answer's date (M/d/yyyy/H/m); setFecha gets the result. */
function showDate(formato, min, max, id, defecto) {
	var n = String(defecto || '').match(/\d+/g) || [], f = new Date();
	if (formato == 'time' && n.length >= 2)
		f.setHours(n[0], n[1]);
	else if (formato != 'time' && n.length >= 3)
		f = new Date(n[0], n[1] - 1, n[2], n[3] || 0, n[4] || 0);
	MyCls.launchDatePicker(String(id), (f.getMonth() + 1) + '/' + f.getDate() + '/' + f.getFullYear() + '/' + f.getHours() + '/' + f.getMinutes(), formato, min, max);
}

/** Countdown answer: seconds left in data-timer; stopping (or reaching 0) answers the seconds left. */
function countdown(id) {
	var caja = $('#countdown_max' + id), reloj = $('.count' + id), quedan = parseInt(reloj.first().attr('data-timer')) || 0, t = null;
	if (caja.data('reloj'))
		return;
	caja.data('reloj', true);
	function pinta() {
		reloj.text(Math.floor(quedan / 60) + ':' + ('0' + quedan % 60).slice(-2));
	}
	function para() {
		clearInterval(t);
		t = null;
	}
	function fin() {
		para();
		getValue(id, String(quedan));
	}
	caja.find('.start').click(function () {
		if (!t)
			t = setInterval(function () {
				quedan--;
				pinta();
				if (quedan <= 0)
					fin();
			}, 1000);
	});
	caja.find('.pause').click(para);
	caja.find('.restart').click(function () {
		para();
		quedan = parseInt(reloj.first().attr('data-timer')) || 0;
		pinta();
	});
	caja.find('.stop').click(fin);
	pinta();
}

// ---- Photos, signature, barcode ----

function takeFoto(id) {
	MyCls.takePhoto(String(id));
}

function loadFoto(id, elegir, hacer) {
	MyCls.launchPopup('', '', hacer + '#' + elegir, 1, String(id));
}

function loadFotoSinGaleria(id, elegir, hacer) {
	MyCls.takePhoto(String(id));
}

function loadFotoCustom(id) {
	MyCls.takePhoto(String(id));
}

function borrarFoto(id) {
	$('img[id="' + id + '"]').attr('src', 'img/img_landscape_add.png');
	$('[id="b-' + id + '"]').hide();
	getValue(id, '');
}

/** Signature canvas: each stroke answers the drawing as a PNG data URI. */
function loadFirma(id) {
	var lienzo = document.getElementById(id), ctx = lienzo.getContext('2d'), pinta = false;
	function punto(e) {
		var r = lienzo.getBoundingClientRect(), p = e.touches ? e.touches[0] : e;
		return [p.clientX - r.left, p.clientY - r.top];
	}
	$(lienzo).on('mousedown touchstart', function (e) {
		var p = punto(e.originalEvent);
		pinta = true;
		ctx.beginPath();
		ctx.moveTo(p[0], p[1]);
		e.preventDefault();
	}).on('mousemove touchmove', function (e) {
		if (pinta) {
			var p = punto(e.originalEvent);
			ctx.lineTo(p[0], p[1]);
			ctx.stroke();
			e.preventDefault();
		}
	}).on('mouseup touchend mouseleave', function () {
		if (pinta) {
			pinta = false;
			getValue(id, lienzo.toDataURL('image/png'));
		}
	}).data('jqScribble', {clear: function () {
		ctx.clearRect(0, 0, lienzo.width, lienzo.height);
	}});
}

function clearFirma(id) {
	getValue(id, '');
}

/** Draws a stored signature back on its canvas. */
function addImage(id, datos) {
	var i = new Image();
	i.onload = function () {
		document.getElementById(id).getContext('2d').drawImage(i, 0, 0);
	};
	i.src = datos;
}

/** Point on an image: answers "x,y" in percent of its size. */
function showImgCoordinates(pubpr) {
	$('[id="' + pubpr + '_img"]').off('click').on('click', function (e) {
		var xy = Math.round(e.offsetX * 100 / this.width) + ',' + Math.round(e.offsetY * 100 / this.height);
		$('[id="' + pubpr + '_div"]').text(xy);
		getValue(pubpr, xy);
	});
}

function launchQRScanner(id) {
	MyCls.launchQRScanner(String(id));
}

// ---- Audio and video ----

var grabando = {}, sonido = null;

/** Audio answer: the play button shows when the recording exists. */
function loadPregAudio(id) {
	$('#' + id + '_playaudio').toggle(MyCls.existeAudio(String(id)));
}

/** First tap records, second tap stops (and shows the length). */
function recordStop(id) {
	if (!grabando[id]) {
		if (!MyCls.tienePermisoAudio()) {
			MyCls.initAudio(String(id));
			return;
		}
		MyCls.recording(String(id));
		grabando[id] = true;
		$('#' + id + '_spinner').show();
		$('#' + id + '_playaudio').hide();
	} else {
		var ms = MyCls.stopRecording(String(id));
		grabando[id] = false;
		$('#' + id + '_spinner').hide();
		$('#' + id + '_countdown').text(Math.round(ms / 1000) + ' s');
		$('#' + id + '_playaudio').toggle(MyCls.checkRecord());
	}
}

function playRecord(id) {
	$('#' + id + '_playaudio').css('opacity', 0.5);
	MyCls.playRecord(String(id));
}

function finishPlay(id) {
	$('#' + id + '_playaudio').css('opacity', 1);
}

/** The audio of a question or answer: a tap plays it, another tap stops it. */
function showDialogAudio(url) {
	var mismo = sonido && !sonido.paused && sonido.getAttribute('src') == url;
	if (sonido)
		sonido.pause();
	if (!mismo) {
		sonido = new Audio(url);
		sonido.play();
	}
}

function playVideo(url) {
	MyCls.playVideo(url);
}

/** The video icon needs no hint on this page. */
function showDialogTooltipVideo() {
}

// ---- Autocomplete ----

/** A select shown as a text box that offers its options; a chosen option answers as the select. */
$.fn.combobox = function () {
	return this.each(function () {
		var sel = $(this);
		if (this.disabled || sel.data('combobox'))
			return;
		sel.data('combobox', true).hide();
		var lista = $('<datalist>').attr('id', 'l' + this.id), caja = $('<input type="text" class="inputs span12">').attr('list', 'l' + this.id);
		sel.find('option').each(function () {
			lista.append($('<option>').attr('value', $(this).text()));
			if (this.selected)
				caja.val($(this).text());
		});
		caja.on('change', function () {
			var texto = this.value, op = sel.find('option').filter(function () {
				return $(this).text() == texto;
			});
			if (op.length) {
				sel.val(op.val());
				op.prop('selected', true);
				getValue(sel.attr('id'), op.val());
			}
		});
		sel.after(caja, lista);
	});
};

function loadAutocomplete(id) {
	$('#' + id).combobox();
}

// ---- Matrix ----

function showLeyendaMatriz(pubpr) {
	$('.ayuda' + pubpr).toggle();
}

/** Matrix paged by row: one column of class "col<pubpr>-<n>" at a time, "n/total" below. */
function moverColumna(pubpr, paso) {
	var pag = $('#numpag' + pubpr), partes = pag.text().split('/'), n = parseInt(partes[0]) - 1, total = parseInt(partes[1]), m = n + paso;
	if (m < 0 || m >= total)
		return;
	$('.col' + pubpr + '-' + n).hide();
	$('.col' + pubpr + '-' + m).show();
	pag.text((m + 1) + '/' + total);
	$('#ant' + pubpr).css('visibility', m > 0 ? 'visible' : 'hidden');
	$('#sig' + pubpr).css('visibility', m < total - 1 ? 'visible' : 'hidden');
}

function aumentarColumna(total, boton, pubpr, nombres) {
	moverColumna(pubpr, 1);
}

function disminuirColumna(boton, pubpr, nombres) {
	moverColumna(pubpr, -1);
}

function aumentarInput(div, ancho) {
	document.getElementById(div).style.width = ancho + 'px';
}

function disminuirInput(div, ancho) {
	document.getElementById(div).style.width = ancho + 'px';
}

/** Matrix on two axes: a square per row; a tap answers "row,x,y" (0-100 on each axis). */
function loadCuadrant(pubpr, preguntas, respuestas, escalas, labels) {
	function leer(s) {
		return JSON.parse(decodeURIComponent(s.replace(/\+/g, ' ')));
	}
	var caja = $('#eje' + pubpr).empty(), ejes = $.map(leer(escalas), function (e) {
		return e.escala;
	}).join(' / ');
	$.each(leer(preguntas), function (i, p) {
		var zona = $('<div class="cuadrante"><span class="punto"></span></div>');
		caja.append($('<p>').html(p.name + ' <small>(' + ejes + ')</small>'), zona);
		zona.on('click', function (e) {
			var x = Math.round(e.offsetX * 100 / zona.width()), y = Math.round(100 - e.offsetY * 100 / zona.height());
			zona.find('.punto').css({left: x + '%', top: (100 - y) + '%'}).show();
			getValue(pubpr, p.id + ',' + x + ',' + y);
		});
	});
}

// The questionnaire's style sheet, the page already built, and the answer index on leaving a text box.
$(function () {
	MyCls.loadCSS();
	inicializarForm();
	$(document).on('focusout', 'input.inputs', function () {
		MyCls.setOnBlur(this.name);
	});
});
