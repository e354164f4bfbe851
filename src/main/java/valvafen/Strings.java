/*
 * Holds all on-screen text, mostly Portuguese, as one static array read by position, so inserting
 * or removing an entry shifts every later index that callers rely on.
 */
package valvafen;

public final class Strings
{
	final static String[] labels =
	{
	"Max. ",
	" km/h",
	"Carro: ",
	"- NOVO CARRO - ",
	"diz:",
	"Arrancada",
	"Circuito",
	"E ai cara, tem certeza",
	"que voc\u00ea quer competir",
	"comigo?",
	"Quem voc\u00ea acha que \u00e9",
	"para competir comigo?",
	"Voc\u00ea se acha capaz?",
	"Eu nao tenho medo de ",
	"nada. Se voce quer correr",
	"ent\u00e3o prepare-se!",
	"Sim",
	"N\u00e3o  ", //index 17
	"Est\u00e1gio completo",
	"Tutorial",
	"ValvaFen\n\nVenca os seus adversarios para ganhar carros mais potentes. Existem " +
	"dois tipos de desafio: arrancada e circuito.\n\n" +
	"Desafio de arrancada: \n" +
	"- O mais importante neste tipo de corrida e a troca de marchas. O " +
	"ponto exato para troca e quando o aviso de marcha esta amarelo. " +
	"Passar a marcha antes ou depois do ponto de embreagem fara o carro " +
	"perder potencia. Ganha quem chegar em primeiro na linha de chegada.\n" +
	"Desafio de circuito: \n" +
	"- Quem fizer o numero de voltas estabelecido primeiro ganha. " +
	"Termina o jogo quando todas as corridas do mapa forem completadas.\n" +
	"\n" +
	"Controles: \n" +
	"\n" +
	"Subir marcha: 1\n" +
	"Acelerar: 2\n" +
	"Descer marcha: 3\n" +
	"Virar para esquerda: 4\n" +
	"Selecionar evento: 5\n" +
	"Virar para direita: 6\n" +
	"Abrir Mapa: 0\n" +
	"Freiar: Manter o 8 pressionado\n" +
	"Desligar/Ligar som: 9\n" +
	"Abrir mini-mapa: #\n" +
	"Sair do jogo: *",//index 20
	"Fechar",
	"O verncedor leva",
	"o carro do perdedor.",
	"Novo carro", //index 24
	"disponível na garagem.",
	"NENHUMA GAROTA",
	"AINDA",
	"PERDEU",
	"NENHUM JOGO",
	"SALVO",
	"Bem vindo a", //index 31
	"Top City",
	"CORRIDA COMPLETADA",
	"- Bem vindo -",
	"Garagem", //35
	"Jogador",
	"Adversario",
	" Parabens! Voce ",
	" \u00e9 o melhor em ",
	" TopCity!!!",
	};
}
